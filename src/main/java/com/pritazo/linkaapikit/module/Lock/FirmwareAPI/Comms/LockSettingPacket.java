/*
 * Keeps the received bytes and decodes each field on every call. encode writes the fourteen-byte
 * layout, so the constructor needs at least that many bytes.
 */
package com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms;

/**
 * One setting of the lock: 0 type, 1-4 counter, 5 setting index, 6-13 value; numbers
 * little-endian.
 */
public class LockSettingPacket {

    public static final byte TYPE = 0x02;

    private final byte[] data;

    public LockSettingPacket(byte[] data) {
        this.data = data;
    }

    public static byte[] encode(int counter, int index, long value) {
        byte[] data = new byte[14];
        data[0] = TYPE;
        LockCommandUtil.putLE(data, 1, counter, 4);
        data[5] = (byte) index;
        LockCommandUtil.putLE(data, 6, value, 8);
        return data;
    }

    public int getCounter() {
        return (int) LockCommandUtil.getLE(data, 1, 4);
    }

    public int settingIndex() {
        return data[5] & 0xFF;
    }

    public int value() {
        // The cast keeps only the low 32 bits of the eight-byte value; longValue returns all of
        // it.
        return (int) longValue();
    }

    public long longValue() {
        return LockCommandUtil.getLE(data, 6, 8);
    }
}
