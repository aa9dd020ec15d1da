/*
 * Has no setters; the serial number is a primitive long, so it reads 0 when it was never set.
 */
package net.dalsalix.mc.model;

/**
 * A lock's revocation list and its serial number.
 */
public class RevocationListDto {

    private byte[] rcl;
    private long rclSerialNo;

    public byte[] getRcl() {
        return rcl;
    }

    public long getRclSerialNo() {
        return rclSerialNo;
    }
}
