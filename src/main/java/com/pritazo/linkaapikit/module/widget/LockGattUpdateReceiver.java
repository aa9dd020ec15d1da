/*
 * Filters the GATT events that the command sender's BLE service reports down to one lock, matched
 * by address, and turns each into a typed listener callback. register adds this object to that
 * service and unregister removes it, but only while it is registered. updateLockGattUpdateReceiver
 * unregisters before swapping its fields and leaves the object unregistered, so the caller must
 * call register again afterwards. onReceive dispatches on the intent action, and data events go
 * through onData, which picks a packet class by characteristic UUID or by the packet's first byte.
 */
package com.pritazo.linkaapikit.module.widget;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockContextPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockInfoPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockSettingPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.LINKA_BLE_Service;
import com.pritazo.linkaapikit.module.model.Linka;

import java.util.UUID;

import lockprotocol.CommandResult;

/**
 * Receives the GATT events that the command sender's LINKA_BLE_Service reports for one lock, reads
 * its packets and hands them to the listener, on the main thread.
 */
public class LockGattUpdateReceiver {

    /**
     * Compared with EXTRA_ADDRESS on every event; since the field is public, reassigning it
     * changes which lock's events get through without re-registering.
     */
    public Linka linka;
    private LockCommandSender commandSender;
    private LockBLEGenericListener listener;
    /**
     * Guards both removal and dispatch, so events that still arrive after unregister are dropped.
     */
    private boolean registered = false;

    /**
     * Does not register: every event is ignored until register is called.
     */
    public LockGattUpdateReceiver(Context context, LockCommandSender commandSender, LockBLEGenericListener listener, Linka linka) {
        this.commandSender = commandSender;
        this.listener = listener;
        this.linka = linka;
    }

    public void updateLockGattUpdateReceiver(Context context, LockCommandSender commandSender, LockBLEGenericListener listener, Linka linka) {
        // Must run before the fields change, because unregister removes this object from the
        // current commandSender's service; swapping first would remove it from the new service and
        // leave it attached to the old one.
        unregister();
        this.commandSender = commandSender;
        this.listener = listener;
        this.linka = linka;
    }

    public void register() {
        commandSender.bleService.addReceiver(this);
        registered = true;
    }

    public void unregister() {
        if (registered) {
            commandSender.bleService.removeReceiver(this);
            registered = false;
        }
    }

    /**
     * A GATT event of some lock, as LINKA_BLE_Service reports it.
     */
    public void onReceive(Intent intent) {
        String action = intent.getAction();
        // The address test runs before any action is matched, so bond-state events also need
        // EXTRA_ADDRESS. An intent without that extra fails equals and is dropped, while a null
        // lock_address would throw NullPointerException.
        if (!registered || !linka.lock_address.equals(intent.getStringExtra(LINKA_BLE_Service.EXTRA_ADDRESS))) {
            return;
        }
        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            // The -1 default means an intent without a bond state never matches, and states other
            // than bonded are ignored.
            if (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1) == BluetoothDevice.BOND_BONDED) {
                listener.onGattUpdateBonded(this);
            }
        } else if (LINKA_BLE_Service.ACTION_GATT_CONNECTED.equals(action)) {
            listener.onGattUpdateConnected(this);
        } else if (LINKA_BLE_Service.ACTION_GATT_DISCONNECTED.equals(action)) {
            listener.onGattUpdateDisconnected(this, intent.getIntExtra(LINKA_BLE_Service.EXTRA_STATUS, 0));
        } else if (LINKA_BLE_Service.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
            listener.onGattUpdateDiscovered(this);
        } else if (LINKA_BLE_Service.ACTION_READ_REMOTE_RSSI.equals(action)) {
            listener.onGattUpdateReadRemoteRSSI(this, intent.getIntExtra(LINKA_BLE_Service.EXTRA_RSSI, 0));
        } else if (LINKA_BLE_Service.ACTION_DATA_AVAILABLE.equals(action)) {
            // UUID.fromString throws NullPointerException when the UUID extra is missing and
            // IllegalArgumentException when it is malformed, so the data extra is never looked at
            // in either case.
            onData(UUID.fromString(intent.getStringExtra(LINKA_BLE_Service.EXTRA_UUID)),
                    intent.getByteArrayExtra(LINKA_BLE_Service.EXTRA_DATA));
        }
    }

    private void onData(UUID uuid, byte[] data) {
        // The two UUID tests come before the empty check, so firmware revision and debug data are
        // read as text with the platform charset; an empty array gives an empty string.
        if (LINKA_BLE_Service.FIRMWARE_REVISION.equals(uuid)) {
            listener.onGattUpdateFirmwareVersionInfo(this, new String(data));
        } else if (LINKA_BLE_Service.DEBUG.equals(uuid)) {
            listener.onGattUpdateFirmwareDebugInfo(this, new String(data));
        } else if (data == null || data.length == 0) {
            listener.onGattBadEncPkt(this, "empty packet");
        } else if (data[0] == LockStatusPacket.TYPE) {
            listener.onGattUpdateStatusPacketUpdated(this, new LockStatusPacket(data));
        } else if (data[0] == LockSettingPacket.TYPE) {
            listener.onGattUpdateSettingPacketUpdated(this, new LockSettingPacket(data));
        } else if (data[0] == LockContextPacket.TYPE) {
            listener.onGattUpdateContextPacketUpdated(this, new LockContextPacket(data));
        } else if (data[0] == LockInfoPacket.TYPE) {
            listener.onGattUpdateInfoPacketUpdated(this, new LockInfoPacket(data));
        } else if (data[0] == CommandResult.TYPE_ACK) {
            listener.onGattUpdateAck(this, new CommandResult(data));
        } else if (data[0] == CommandResult.TYPE_NAK) {
            listener.onGattUpdateNak(this, new CommandResult(data));
        } else if (data[0] == LockStatusPacket.TYPE_LOCKING_BLOCKED) {
            // The lock_address goes to the listener, and the packet bytes are not.
            listener.onGattLockingBlocked(this, linka.lock_address);
        } else {
            // Java bytes are signed, so a first byte of 0xF0 is reported as "unknown packet type
            // -16".
            listener.onGattBadEncPkt(this, "unknown packet type " + data[0]);
        }
    }
}
