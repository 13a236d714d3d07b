/*
 * Carries the reply of fetch_all_locks as a list of per-lock records holding serial number, keys,
 * lock state and position.
 */
package com.quamerix.linkaapikit.module.api;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("all")
public class LinkaMerchantlockListAPIServiceResponse extends LinkaAPIServiceResponse {
    /**
     * Starts empty, so a reply with no data key yields an empty list; an explicit JSON null still
     * replaces it with null.
     */
    public List<LinkaMerchantlockListAPIServiceResponse.Data> data = new ArrayList<>();

    public static class Data {
        public String _id;
        public String lock_serial_no;
        public String merchant_id;

        public String access_key_user;
        public String access_key_admin;
        public String access_key_master;

        public String access_key_admin_2;
        public String access_key_user_2;
        public String access_key_master_2;

        public String name;

        public boolean is_suspended;
        public boolean is_locked;

        public double latitude;
        public double longitude;

        public String createdAt;
        public String modifiedAt;

        public boolean removed;
        
        public boolean is_key_registered;
        public boolean is_key_revoked;
    }
}
