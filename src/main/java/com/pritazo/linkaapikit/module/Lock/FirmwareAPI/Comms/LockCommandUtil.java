/*
 * Turns commands into encrypted frames in two steps. queueCommand builds the plain block and tags
 * it with the current write slot. Later, nextFrame stamps the counter the lock reported, adds the
 * CRC and encrypts the block under that slot's key. The counter is filled in only when a frame is
 * sent, so queued commands survive counter changes. The slot tag is fixed at queue time, so a
 * later queueWrite moves only the commands queued after it. open undoes seal and checks the CRC.
 */
package com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms;

import com.pritazo.linkaapikit.module.helpers.LogHelper;

import java.security.GeneralSecurityException;
import java.util.ArrayDeque;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lockprotocol.KeyHashUtil;

/**
 * The lock's command protocol, and one lock's command queue and keys.
 * <p>
 * A command is a 16-byte block: 0 command, 1-4 counter, 5 index, 6-13 value, 14-15 CRC-16 of
 * bytes 0-13 (numbers little-endian). It travels AES-128 (ECB) encrypted under the key of one of
 * the lock's key slots, as the frame [slot][16 bytes]. The counter is the one the lock last
 * reported; the lock answers each frame with an ack or a nak that carries its next counter, so one
 * frame goes out per counter. Key slots: 0 origin, 1 admin, 2 master. A key is written to its slot
 * in two halves, LOWER then UPPER.
 */
public class LockCommandUtil {

    static final String TAG = "LockCommandUtil";

    public static final int ORIGIN_KEY_ID = 0;
    public static final int ADMIN_KEY_ID = 1;
    public static final int MASTER_KEY_ID = 2;

    public static final int BLOCK_COMMAND = 0;
    public static final int BLOCK_COUNTER = 1;
    public static final int BLOCK_INDEX = 5;
    public static final int BLOCK_VALUE = 6;
    public static final int BLOCK_CRC = 14;
    public static final int BLOCK_SIZE = 16;

    public enum Privilege {
        PRIV_ADMIN
    }

    public enum KeySlot {
        LOWER,
        UPPER
    }

    public enum Command {
        UNKNOWN(0x00),
        LOCK(0x01),
        UNLOCK(0x02),
        SETTING_WRITE(0x03),
        SETTING_READ(0x04),
        SIREN(0x05),
        STOP(0x06),
        SLEEP(0x07),
        RESET_REBOOT(0x08),
        DEFAULT_SETTINGS(0x09),
        FIRMWARE_UPGRADE(0x0A),
        ACTIVATE(0x0B),
        AUTHENTICATE(0x0C),
        USE_KEY(0x0D),
        KEY_WRITE(0x0E),
        LOCKING_BLOCKED(0x0F);

        private final byte value;

        Command(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }

        /**
         * Only the low byte is compared: of(0x0D) gives USE_KEY, of(0x10D) also gives USE_KEY, and
         * an unlisted byte gives UNKNOWN.
         */
        public static Command of(int value) {
            for (Command command : values()) {
                if (command.value == (byte) value) {
                    return command;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Indexed by slot id (0-2). A slot stays null until setKey, queueWrite or queueRead fills it,
     * and the array holds the given byte arrays themselves.
     */
    private final byte[][] keys = new byte[3][];
    /**
     * Commands queued before any queueWrite go under the admin slot.
     */
    private int writeKeyId = ADMIN_KEY_ID;
    /** Queued commands, each as [key slot][plain block]. */
    private final ArrayDeque<byte[]> commands = new ArrayDeque<>();
    /** Set while a frame waits for the lock's answer. */
    public boolean awaitingCounter = false;

    public int getAdminKeyId() {
        return ADMIN_KEY_ID;
    }

    public int getMasterKeyId() {
        return MASTER_KEY_ID;
    }

    public void setKey(byte[] key, int keyId) {
        keys[keyId] = key;
    }

    /**
     * Commands queued from here on go under this key, starting with a USE_KEY command that the
     * lock acks when it holds the same key in that slot.
     */
    public void queueWrite(byte[] key, int keyId, Privilege privilege) {
        keys[keyId] = key;
        // writeKeyId changes before the USE_KEY is queued, so that command itself already travels
        // under the new key.
        writeKeyId = keyId;
        queueCommand(Command.USE_KEY, keyId, 0);
    }

    /**
     * Keeps a key for its slot without moving the queued commands onto it.
     */
    public void queueRead(byte[] key, int keyId, Privilege privilege) {
        keys[keyId] = key;
    }

    public void queueCommand(Command command, int index, long value) {
        byte[] value8 = new byte[8];
        // e.g. value 0x0102 gives the value bytes 02 01 00 00 00 00 00 00.
        putLE(value8, 0, value, 8);
        queueCommand(command, index, value8);
    }

    public void queueCommand(Command command, int index, byte[] value8) {
        byte[] entry = new byte[1 + BLOCK_SIZE];
        entry[0] = (byte) writeKeyId;
        System.arraycopy(block(command, index, value8), 0, entry, 1, BLOCK_SIZE);
        commands.add(entry);
    }

    public void clear() {
        commands.clear();
    }

    /**
     * The next queued command as a frame for this counter, or null. A command whose slot has no
     * key is dropped.
     */
    public byte[] nextFrame(int counter) {
        byte[] entry;
        // One call may drop several keyless commands in a row before it returns a frame or null.
        while ((entry = commands.poll()) != null) {
            // The key is looked up only here, so a slot filled after queueing but before sending
            // is still used.
            byte[] key = keys[entry[0]];
            if (key != null) {
                return seal(key, entry[0], Arrays.copyOfRange(entry, 1, 1 + BLOCK_SIZE), counter);
            }
            LogHelper.e(TAG, "No key in slot " + entry[0] + ", command dropped");
        }
        return null;
    }

    /**
     * One command outside the queue, under the current write key; null without that key.
     */
    public byte[] frame(Command command, int counter) {
        byte[] key = keys[writeKeyId];
        return key == null ? null : seal(key, writeKeyId, block(command, 0, new byte[8]), counter);
    }

    public static byte[] block(Command command, int index, byte[] value8) {
        byte[] block = new byte[BLOCK_SIZE];
        block[BLOCK_COMMAND] = command.value;
        block[BLOCK_INDEX] = (byte) index;
        System.arraycopy(value8, 0, block, BLOCK_VALUE, 8);
        return block;
    }

    public static byte[] seal(byte[] key, int keyId, byte[] block, int counter) {
        // seal writes the counter and CRC into the given block in place, so callers pass a fresh
        // array. The CRC covers bytes 0-13, counter included, so it is computed after the counter
        // is written.
        putLE(block, BLOCK_COUNTER, counter, 4);
        putLE(block, BLOCK_CRC, KeyHashUtil.crc(block, BLOCK_CRC), 2);
        byte[] frame = new byte[1 + BLOCK_SIZE];
        frame[0] = (byte) keyId;
        System.arraycopy(aes(Cipher.ENCRYPT_MODE, key, block), 0, frame, 1, BLOCK_SIZE);
        return frame;
    }

    /**
     * The plain block of a frame under this key, or null when its CRC does not hold.
     */
    public static byte[] open(byte[] key, byte[] frame) {
        if (key == null || frame.length != 1 + BLOCK_SIZE) {
            return null;
        }
        byte[] block = aes(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(frame, 1, frame.length));
        // A wrong key or a damaged frame decrypts to a block whose CRC check normally fails,
        // giving null.
        return getLE(block, BLOCK_CRC, 2) == KeyHashUtil.crc(block, BLOCK_CRC) ? block : null;
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            // ECB with no padding takes exactly the one 16-byte block here. A key that is not 16,
            // 24 or 32 bytes long fails init, and any such failure comes out as an
            // IllegalStateException.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hex text to bytes; ':' separators are skipped, so a MAC address or a key both read.
     */
    public static byte[] addressBytes(String hex) {
        String digits = hex.replace(":", "");
        // Two digits make one byte: "AA:0B" becomes AA 0B. An odd trailing digit is ignored, and a
        // non-hex digit throws NumberFormatException.
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * A key from its hex text; null when there is none.
     */
    public static byte[] parseKey(String hex) {
        return hex == null || hex.isEmpty() ? null : addressBytes(hex);
    }

    public static void putLE(byte[] data, int offset, long value, int size) {
        for (int i = 0; i < size; i++) {
            // Low byte first; bits above size bytes are dropped, e.g. putLE(b, 0, 0x12345, 2)
            // writes 45 23.
            data[offset + i] = (byte) (value >> (8 * i));
        }
    }

    public static long getLE(byte[] data, int offset, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            // Masking with 0xFFL stops negative bytes from sign-extending; e.g. bytes 45 23 read
            // with size 2 give 0x2345.
            value |= (data[offset + i] & 0xFFL) << (8 * i);
        }
        return value;
    }
}
