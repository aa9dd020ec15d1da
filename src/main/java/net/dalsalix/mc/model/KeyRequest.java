/*
 * An immutable request body holding the Base64 lock id, an optional revocation list serial number
 * and optional replacement info. It has no getters, so its fields are read only reflectively, for
 * example by a JSON serialiser.
 */
package net.dalsalix.mc.model;

/**
 * Asks the server for a mobile's key to a lock.
 */
public class KeyRequest {

    private final String lockId;
    /**
     * Boxed so that it can be null when no revocation list serial number is given.
     */
    private final Long rclSerialNo;
    private final ReplacementInfo replacementInfo;

    public KeyRequest(String lockId, Long rclSerialNo, ReplacementInfo replacementInfo) {
        this.lockId = lockId;
        this.rclSerialNo = rclSerialNo;
        this.replacementInfo = replacementInfo;
    }

    /**
     * Names the key that the requested one replaces.
     */
    public static class ReplacementInfo {

        private final String keyId;

        public ReplacementInfo(String keyId) {
            this.keyId = keyId;
        }
    }
}
