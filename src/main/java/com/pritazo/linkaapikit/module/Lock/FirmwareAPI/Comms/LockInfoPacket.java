/*
 * Keeps the received bytes as given, and encode builds the one-byte packet holding only TYPE.
 */
package com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms;

/**
 * The lock's static information packet, sent once its notifications are on; this protocol version
 * carries the type byte alone.
 */
public class LockInfoPacket {

    public static final byte TYPE = 0x04;

    private final byte[] data;

    public LockInfoPacket(byte[] data) {
        this.data = data;
    }

    public static byte[] encode() {
        return new byte[]{TYPE};
    }
}
