/*
 * Holds a lock firmware as a descriptor plus the file split into chunks; the getters hand out the
 * arrays themselves, not copies.
 */
package com.zallevo.mobile.model;

/**
 * A firmware for a lock, as the server hands it out: the file descriptor that the lock checks
 * and the file in chunks that fit a lock message.
 */
public class FirmwarePackage {
    private byte[] fileDescriptor;
    private byte[][] chunks;

    public byte[] getFileDescriptor() {
        return fileDescriptor;
    }

    public byte[][] getChunks() {
        return chunks;
    }
}
