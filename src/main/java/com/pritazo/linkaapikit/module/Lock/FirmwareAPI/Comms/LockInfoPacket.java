package com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms;

/**
 * The lock's static information, sent once its notifications are on: 0 type, then the battery's
 * design capacity in mAh (2 bytes, little-endian).
 */
public class LockInfoPacket {

    public static final byte TYPE = 0x04;

    private final byte[] data;

    public LockInfoPacket(byte[] data) {
        this.data = data;
    }

    public static byte[] encode(int batteryCapacity) {
        byte[] data = {TYPE, 0, 0};
        LockCommandUtil.putLE(data, 1, batteryCapacity, 2);
        return data;
    }

    @Override
    public String toString() {
        return "battery capacity " + LockCommandUtil.getLE(data, 1, 2) + " mAh";
    }
}
