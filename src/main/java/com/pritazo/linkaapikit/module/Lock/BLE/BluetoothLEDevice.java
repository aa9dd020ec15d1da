/*
 * Builds an AdvData from the scan record once, in the constructor, and offers the reverse as well:
 * lockAdvert makes a lock payload, and scanRecord wraps it into a record that parse reads back.
 * The field readers answer -1 when the payload is too short to hold their field, and the lock
 * state is then 0, as with a beacon-only payload.
 */
package com.pritazo.linkaapikit.module.Lock.BLE;

import android.bluetooth.BluetoothDevice;

/**
 * A lock seen in a scan. Locks advertise manufacturer data (company id COMPANY_ID) whose first
 * byte is the packet type. A lock advert (PACKET_LOCK) goes on: 1-2 quick-command code
 * (little-endian), 3 lock state (1 locking, 2 unlocking, 3 locked, 4 unlocked), 4 battery percent.
 * Otherwise the lock sends PACKET_BEACON alone.
 */
public class BluetoothLEDevice {

    public static final int COMPANY_ID = 0xFFFF;
    public static final byte PACKET_BEACON = (byte) 0xC1;
    public static final byte PACKET_LOCK = (byte) 0xC3;

    private final AdvData advData;

    public BluetoothLEDevice(BluetoothDevice device, int rssi, byte[] scanRecord, boolean connectable) {
        advData = AdvData.parse(scanRecord);
    }

    public AdvData getAdvData() {
        return advData;
    }

    /** A scan record carrying these manufacturer data. */
    public static byte[] scanRecord(byte[] manufacturerData) {
        byte[] record = new byte[manufacturerData.length + 4];
        // The length byte counts the type byte, the two id bytes and the payload; e.g. the
        // five-byte lockAdvert payload gives 8 and a nine-byte record. It must fit one byte, so
        // payloads stay at most 252 bytes.
        record[0] = (byte) (manufacturerData.length + 3);
        record[1] = (byte) 0xFF;
        record[2] = (byte) COMPANY_ID;
        record[3] = (byte) (COMPANY_ID >> 8);
        System.arraycopy(manufacturerData, 0, record, 4, manufacturerData.length);
        return record;
    }

    public static byte[] lockAdvert(int quickCommandCode, int state, int batteryPercent) {
        return new byte[]{PACKET_LOCK, (byte) quickCommandCode, (byte) (quickCommandCode >> 8), (byte) state, (byte) batteryPercent};
    }

    public static class LockStatus {
        public byte state;
    }

    public static class AdvData {

        private byte[] data;
        private final LockStatus lockStatus = new LockStatus();

        /** The lock's manufacturer data in a scan record, or null when there are none. */
        static AdvData parse(byte[] record) {
            // Each step jumps over one length-prefixed structure (its length byte plus that many
            // bytes). A zero length byte, or a length byte with nothing after it, ends the walk,
            // and a null record gives null.
            for (int i = 0; record != null && i + 1 < record.length && record[i] != 0; i += (record[i] & 0xFF) + 1) {
                int length = record[i] & 0xFF;
                // 0xFF is the manufacturer-specific structure type. length >= 4 guarantees at
                // least one payload byte after the two id bytes, so getPacketType never meets an
                // empty array. i + length < record.length keeps the copy inside the record.
                if (record[i + 1] == (byte) 0xFF && length >= 4 && i + length < record.length
                        && ((record[i + 2] & 0xFF) | (record[i + 3] & 0xFF) << 8) == COMPANY_ID) {
                    AdvData advData = new AdvData();
                    advData.data = new byte[length - 3];
                    System.arraycopy(record, i + 4, advData.data, 0, advData.data.length);
                    if (advData.data.length > 3) {
                        advData.lockStatus.state = advData.data[3];
                    }
                    return advData;
                }
            }
            return null;
        }

        public byte getPacketType() {
            return data[0];
        }

        public int getQuickCommandCode() {
            return data.length > 2 ? (data[1] & 0xFF) | (data[2] & 0xFF) << 8 : -1;
        }

        public int getBatteryPercent() {
            return data.length > 4 ? data[4] & 0xFF : -1;
        }

        public LockStatus getLockStatus() {
            return lockStatus;
        }
    }
}
