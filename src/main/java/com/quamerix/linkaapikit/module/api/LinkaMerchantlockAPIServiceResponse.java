/*
 * Carries the reply of single-lock calls such as fetch_lock, update_lock, bond_lock and
 * register_new_lock_keys, with lock state, key strings and settings in data.
 */
package com.quamerix.linkaapikit.module.api;

import java.util.Date;

@SuppressWarnings("all")
public class LinkaMerchantlockAPIServiceResponse extends LinkaAPIServiceResponse {
    public Data data;
    
    public static class Data {
        public boolean active;
        public boolean is_lost;

        public boolean recovery_mode;

        public boolean is_key_registered;
        public boolean is_key_revoked;
        
        /**
         * Data has a no-arg constructor, so Gson keeps these initializers when a key is missing:
         * an absent lock_type reads as original and lock_number as 0.
         */
        public String lock_type = "original";

        public int lock_number = 0;
        
        public String access_key_user;
        public String access_key_admin;
        public String access_key_admin_2;

        public String v2_access_key_user;
        public String v2_access_key_admin;
        public String v2_access_key_admin_2;
        public String v2_access_key_user_2;

        public String access_key_user_2;
        public String access_key_master_2;

        public String name;

        /**
         * A nested settings object whose numeric fields use -1 for values the server did not send.
         */
        public SettingConfiguration setting_configuration;
        public Date lastCellLocation;

        public String keyfob;

        public Date lastCellPing;
        public String deploy_state;
        public boolean out_of_service;
    }
}
