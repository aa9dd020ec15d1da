/*
 * Gson targets for two merchant API answers, each wrapping its fields in a data object. Field
 * names must match the JSON keys, so renaming a field leaves that value null.
 */
package com.pritazo.linkaapikit.module.api;

public class LinkaAPIServiceResponse {

    /**
     * New keys for a lock: access_key_master becomes its admin key, access_key_master_2 its master
     * key; the origin keys are the lock's own, which authorise writing them.
     */
    public static class GenMasterKeyResponse {
        public Data data;

        public static class Data {
            public String access_key_master;
            public String access_key_master_2;
            public String access_key_origin;
            public String access_key_origin_v2;
        }
    }

    /**
     * A key fob's identifiers, as keyfob_get returns them.
     */
    public static class GetKeyfobResponse {
        public Data data;

        public static class Data {
            public String mac_address;
            public String uuid;
            public String minor;
            public String major;
        }
    }
}
