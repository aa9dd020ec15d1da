/*
 * Gson target for the answers of the lock endpoints. Every field keeps its JSON key's name, and
 * the booleans read false when the server leaves them out.
 */
package com.pritazo.linkaapikit.module.api;

/**
 * The merchant server's record of one lock and its keys.
 */
public class LinkaMerchantlockAPIServiceResponse {

    public Data data;

    public static class Data {
        public String access_key_admin;
        public String access_key_admin_2;
        public String v2_access_key_admin_2;
        public String access_key_master_2;
        public String lock_serial_no;
        public SettingConfiguration setting_configuration;
        public boolean is_key_registered;
        public boolean is_key_revoked;
    }
}
