package com.pritazo.linkaapikit.module.widget;

import android.bluetooth.BluetoothGatt;

import com.pritazo.linkaapikit.module.Lock.BLE.BluetoothLeQueuedService;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockCommandUtil;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockContextPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.LINKA_BLE_Service;
import com.pritazo.linkaapikit.module.helpers.LogHelper;

// This represents a BLE lock bundle.
// It also provides command queueing primitives and tracks the RSSI of this lock.
public class BleLockBundle {

    /**
     * Starts at -100.0 until the first reading arrives through setRssi.
     */
    private double rssi = -100.0;
    private String macAddress = null;
    /**
     * -100.0 means no reading; this protocol version reports no temperature.
     */
    private double temperature = -100.0;
    private String firmwareVersion = null;

    public LockCommandUtil queue = new LockCommandUtil();
    public int unchangedPacketCount = 0;
    public boolean active = false;
    protected boolean enabled = true;

    protected BluetoothLeQueuedService.BluetoothGattQueuedActions queuedActions;
    protected LINKA_BLE_Service.BluetoothGattCharacteristicBundle characteristicBundle;
    protected BluetoothGatt gatt;
    protected LockContextPacket contextPacket;

    public void setRssi(double rssi) {
        this.rssi = rssi;
    }

    public double getRssi() {
        return this.rssi;
    }

    public double getTemperature() {
        return this.temperature;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * Keeps the key of this slot; the commands sealed under the slot use it (see LockCommandUtil).
     */
    public void setKey(byte[] key, int slot, LockCommandUtil.Privilege privilege) {
        this.queue.setKey(key, slot);
    }

    /**
     * The lock reported a new counter in an ack, nak or setting packet.
     */
    public void onCounterUpdated() {
        resetCounter();
    }

    protected void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void resetCounter() {
        this.unchangedPacketCount = 0;
    }

    public void enqueueWrite(byte[] contents, int keyId, LockCommandUtil.Privilege privilege) {
        this.queue.queueWrite(contents, keyId, privilege);
    }

    public void enqueueRead(byte[] contents, int keyId, LockCommandUtil.Privilege privilege) {
        this.queue.queueRead(contents, keyId, privilege);
    }

    /**
     * Only one of the two strings is queued: the second when activeScheme is true, else the first.
     * Both go as admin writes to key slot 0.
     */
    public void sendAdminPacket(String originKey, String originKeyV2, boolean activeScheme) {
        if (activeScheme) {
            this.enqueueWrite(LockCommandUtil.addressBytes(originKeyV2), 0, LockCommandUtil.Privilege.PRIV_ADMIN);
        }
        else {
            this.enqueueWrite(LockCommandUtil.addressBytes(originKey), 0, LockCommandUtil.Privilege.PRIV_ADMIN);
        }
    }

    /**
     * Returns true when the packet counter differs from the previous packet's counter. The first
     * packet has nothing to compare with, so it counts as unchanged. After three unchanged packets
     * in a row it also returns true and restarts the count, so a stalled counter cannot block the
     * queue forever.
     */
    protected boolean updateContext(LockContextPacket context) {
        boolean validPacket = false;
        if (this.contextPacket != null && this.contextPacket.getCounter() != context.getCounter()) {
            validPacket = true;
        }
        this.contextPacket = context;

        if (validPacket) {
            this.unchangedPacketCount = 0;
        }
        else {
            this.unchangedPacketCount += 1;
        }

        // data is not being updated or we somehow stalled
        if (this.unchangedPacketCount >= 3) {
            LogHelper.e("Bundle", "Counter has not been updated in 3 packets, making queue valid");
            this.unchangedPacketCount = 0;
            return true;
        }

        return validPacket;
    }

    protected void onAddress(String localAddress) {

    }

    /**
     * With no address set, this yields six zero bytes.
     */
    protected byte[] getAddressBytes() {
        if (this.macAddress == null) {
            return parseMacAddress("00:00:00:00:00:00");
        }
        return parseMacAddress(this.macAddress);
    }

    /**
     * Expects six colon-separated hex parts. Fewer parts throw ArrayIndexOutOfBoundsException and
     * non-hex text throws NumberFormatException. byteValue keeps the low 8 bits, so "FF" gives
     * 255, stored as -1.
     */
    private byte[] parseMacAddress(String mac) {
        String[] macAddressParts = mac.split(":");
        byte[] macAddressBytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            Integer hex = Integer.parseInt(macAddressParts[i], 16);
            macAddressBytes[i] = hex.byteValue();
        }
        return macAddressBytes;
    }
}
