/*
 * Carries the reply of fetch_access_token and test_access_token: the inherited response fields
 * plus a data record describing the merchant.
 */
package com.quamerix.linkaapikit.module.api;

@SuppressWarnings("all")
public class LinkaMerchantAPIServiceResponse extends LinkaAPIServiceResponse {
    public Data data;
    
    public static class Data {
        public String _id;
        public String name;
        public String api_key;

        public String access_token;
        /**
         * The expiry stays raw text and is never parsed here.
         */
        public String access_token_expireAt;

        public String firmware_version;
        public boolean linka_go;
        
        public int access_count;
        
        public boolean is_suspended;
        
        public String createdAt;
        public String modifiedAt;
    }
}
