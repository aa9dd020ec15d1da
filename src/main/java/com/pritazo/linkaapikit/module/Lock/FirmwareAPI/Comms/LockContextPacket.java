/*
 * Parses a context packet once, in the constructor, into fields, and encode writes the same layout
 * back. Only the counter can change afterwards, through updateCounter.
 */
package com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms;

/**
 * The lock's context: 0 type, 1-4 counter, 5-6 CRC of master key 1, 7-8 CRC of master key 2,
 * 9 encryption version (0, 2 or 3); numbers little-endian.
 */
public class LockContextPacket {

    public static final byte TYPE = 0x03;

    private int counter;
    private final short mk1Crc;
    private final short mk2Crc;
    private final int encVer;

    /**
     * Needs at least ten bytes; the type byte at 0 is not checked.
     */
    public LockContextPacket(byte[] data) {
        counter = (int) LockCommandUtil.getLE(data, 1, 4);
        // Narrowing to short turns CRCs above 0x7FFF negative, e.g. bytes 34 92 give 0x9234, read
        // as -28108.
        mk1Crc = (short) LockCommandUtil.getLE(data, 5, 2);
        mk2Crc = (short) LockCommandUtil.getLE(data, 7, 2);
        // The byte is sign-extended, which leaves the versions 0, 2 and 3 unchanged.
        encVer = data[9];
    }

    public static byte[] encode(int counter, int mk1Crc, int mk2Crc, int encVer) {
        byte[] data = new byte[10];
        data[0] = TYPE;
        LockCommandUtil.putLE(data, 1, counter, 4);
        LockCommandUtil.putLE(data, 5, mk1Crc, 2);
        LockCommandUtil.putLE(data, 7, mk2Crc, 2);
        data[9] = (byte) encVer;
        return data;
    }

    public int getCounter() {
        return counter;
    }

    /**
     * Takes a counter the lock reported elsewhere; true when it differs from the one held.
     */
    public boolean updateCounter(int counter) {
        if (this.counter == counter) {
            return false;
        }
        this.counter = counter;
        return true;
    }

    public short getMk1CRC() {
        return mk1Crc;
    }

    public short getMk2CRC() {
        return mk2Crc;
    }

    public int getEncVer() {
        return encVer;
    }
}
