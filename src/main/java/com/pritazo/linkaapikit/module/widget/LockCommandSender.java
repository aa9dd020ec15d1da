/*
 * Turns lock operations into queued commands on a lock's BleLockBundle and writes them over GATT;
 * it also sends quick commands by advertising. Each operation calls send(), which queues a command
 * with a setting index and a value, remembers the bundle and calls sendNext. sendNext writes one
 * frame and sets awaitingCounter, and sendCounterResponse clears the flag when the lock answers,
 * letting the next frame out. Connection, bonding and advertising helpers wrap the platform
 * Bluetooth APIs, and the current AdvertiseCallback is kept so a new advert can replace the old
 * one.
 */
package com.pritazo.linkaapikit.module.widget;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;

import com.pritazo.linkaapikit.module.Lock.BLE.BluetoothLEDevice;
import com.pritazo.linkaapikit.module.Lock.BLE.BluetoothLeQueuedService;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockCommandUtil;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockCommandUtil.Command;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.LINKA_BLE_Service;
import com.pritazo.linkaapikit.module.helpers.LogHelper;
import com.pritazo.linkaapikit.module.model.RevocationController;

import java.math.BigInteger;

/**
 * Sends commands to locks. Each command is queued in the lock's bundle and written once the lock
 * has answered the one before (see LockCommandUtil). Without a connection, a lock takes a quick
 * command from an advert: QUICK_SCAN asks locks nearby to advertise their quick-command code, and
 * QUICK_COMMAND + the lock's MAC + a frame sealed with that code as its counter locks or unlocks
 * it.
 */
public class LockCommandSender {

    /**
     * Setting indexes sent with SETTING_READ and SETTING_WRITE; each char constant stands for its
     * character code.
     */
    public static final int SETTING_PAC = 1;
    public static final int SETTING_ACTUATIONS = 2;
    public static final int SETTING_AUDIO = 12;
    public static final int SETTING_LOCK_SLEEP = 17;
    public static final int SETTING_UNLOCKED_SLEEP = 50;
    public static final int SETTING_KEYFOB_MAC = 97;
    public static final int SETTING_ALARM_SENSITIVITY = 'E';
    public static final int SETTING_BUMP_THRESHOLD = 'N';
    public static final int SETTING_BUMP_SENSITIVITY = 'P';

    /**
     * First byte of a quick advert's payload; it tells the two kinds of advert apart.
     */
    public static final byte QUICK_SCAN = (byte) 0xC2;
    public static final byte QUICK_COMMAND = (byte) 0xC4;
    /**
     * Passed to setTimeout, so each quick advert stops by itself after three seconds.
     */
    static final int QUICK_ADVERTISE_MS = 3000;

    public LINKA_BLE_Service bleService;
    /**
     * Set by connect and cleared only by release.
     */
    public boolean isConnectionPending = false;

    /** The bundle last commanded, whose queue emptyEncryptedSettingsQueue empties. */
    private BleLockBundle bundle;
    /**
     * Callback of the advert now running, or null; stopAdvertising needs it to stop that advert.
     */
    private AdvertiseCallback advertising;

    public LockCommandSender(Context context) {
        bleService = new LINKA_BLE_Service(context);
    }

    public BluetoothGatt connect(String address, BluetoothGattCallback callback,
                                 BluetoothLeQueuedService.BluetoothGattQueuedActions actions) {
        // The flag is set before the connect call, so it is already true when connect returns.
        isConnectionPending = true;
        return bleService.connect(address, callback, actions);
    }

    public void disconnect(BluetoothGatt gatt) {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public void close(BluetoothGatt gatt) {
        if (gatt != null) {
            gatt.close();
        }
    }

    public void release() {
        isConnectionPending = false;
        stopAdvertising();
    }

    public boolean bond(BluetoothGatt gatt) {
        // Needs a non-null gatt. createBond returns false when bonding could not start; the bond
        // itself completes later.
        return gatt.getDevice().createBond();
    }

    public boolean unbond(BluetoothGatt gatt) {
        // A null gatt gives false without touching Bluetooth.
        return gatt != null && removeBond(gatt.getDevice());
    }

    /** A bonded lock connects faster with no discovery running. */
    public void prepareBondedDevice(BluetoothDevice device) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
    }

    public boolean deleteAllBonds(BleLockBundle bundle) {
        boolean removed = true;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            // Removes the bond of every device paired with the phone, not only this lock's. The &=
            // keeps trying after a failure and yields true only if every removal succeeded. With
            // no adapter there is nothing to remove, and the result is true.
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                removed &= removeBond(device);
            }
        }
        return removed;
    }

    /** BluetoothDevice.removeBond is hidden from apps. */
    private static boolean removeBond(BluetoothDevice device) {
        try {
            // Called by reflection; any lookup, access or invocation failure is logged and
            // reported as false.
            return (Boolean) device.getClass().getMethod("removeBond").invoke(device);
        } catch (ReflectiveOperationException e) {
            LogHelper.e("LockCommandSender", "removeBond failed: " + e);
            return false;
        }
    }

    public void lock(BleLockBundle bundle) {
        // Plain commands carry index 0 and value 0; siren and locking-blocked put their argument
        // in the value instead.
        send(bundle, Command.LOCK, 0, 0);
    }

    public void unlock(BleLockBundle bundle) {
        send(bundle, Command.UNLOCK, 0, 0);
    }

    public void siren(int seconds, BleLockBundle bundle) {
        send(bundle, Command.SIREN, 0, seconds);
    }

    public void stop(BleLockBundle bundle) {
        send(bundle, Command.STOP, 0, 0);
    }

    public void sleep(BleLockBundle bundle) {
        send(bundle, Command.SLEEP, 0, 0);
    }

    public void resetReboot(BleLockBundle bundle) {
        send(bundle, Command.RESET_REBOOT, 0, 0);
    }

    public void writeDefaultSettings(BleLockBundle bundle) {
        send(bundle, Command.DEFAULT_SETTINGS, 0, 0);
    }

    public void startFirmwareUpgrade(BleLockBundle bundle) {
        send(bundle, Command.FIRMWARE_UPGRADE, 0, 0);
    }

    public void activate(int settingIndex, BleLockBundle bundle) {
        send(bundle, Command.ACTIVATE, settingIndex, 0);
    }

    public void sendAuthentication(BleLockBundle bundle) {
        send(bundle, Command.AUTHENTICATE, 0, 0);
    }

    public void handleLockingBlocked(int value, BleLockBundle bundle) {
        send(bundle, Command.LOCKING_BLOCKED, 0, value);
    }

    public void setAlarmSensitivity(BleLockBundle bundle, LockController.AlarmSensitivity sensitivity) {
        // The enum's ordinal is the value written, so reordering AlarmSensitivity's constants
        // changes what locks receive.
        send(bundle, Command.SETTING_WRITE, SETTING_ALARM_SENSITIVITY, sensitivity.ordinal());
    }

    /** The lock's counter has moved on: the next queued command goes out. */
    public void sendCounterResponse(BleLockBundle bundle, String tag) {
        // Clearing the flag first lets sendNext write again; if nextFrame has nothing to send,
        // nothing goes out.
        bundle.queue.awaitingCounter = false;
        sendNext(bundle);
    }

    public void emptyEncryptedSettingsQueue() {
        // Only the queue of the last commanded bundle is cleared; other bundles keep their
        // commands.
        if (bundle != null) {
            bundle.queue.clear();
        }
    }

    public void writeBigIntegerSetting(int index, BigInteger value, BleLockBundle bundle) {
        // longValue keeps only the low 64 bits, so a value of 2^64 + 5 would be written as 5.
        send(bundle, Command.SETTING_WRITE, index, value.longValue());
    }

    public boolean writeSetting(String tag, int index, int value, BleLockBundle bundle) {
        // The result is true once the command is queued and says nothing about the lock's answer.
        LogHelper.i(tag, "write setting " + index + " = " + value);
        return send(bundle, Command.SETTING_WRITE, index, value);
    }

    public boolean readSetting(String tag, int index, BleLockBundle bundle) {
        LogHelper.i(tag, "read setting " + index);
        return send(bundle, Command.SETTING_READ, index, 0);
    }

    public void readFactoryResetSetting(BleLockBundle bundle) {
        readSetting("readFactoryResetSetting", RevocationController.FACTORY_RESET_SETTING, bundle);
    }

    public void writeFactoryResetSetting(int value, BleLockBundle bundle) {
        writeSetting("writeFactoryResetSetting", RevocationController.FACTORY_RESET_SETTING, value, bundle);
    }

    public boolean readActuations(BleLockBundle bundle) {
        return readSetting("readActuations", SETTING_ACTUATIONS, bundle);
    }

    public boolean readPac(BleLockBundle bundle) {
        return readSetting("readPac", SETTING_PAC, bundle);
    }

    public boolean writePac(int pac, BleLockBundle bundle) {
        return writeSetting("writePac", SETTING_PAC, pac, bundle);
    }

    public boolean readLockSleep(BleLockBundle bundle) {
        return readSetting("readLockSleep", SETTING_LOCK_SLEEP, bundle);
    }

    public boolean writeLockSleep(int seconds, BleLockBundle bundle) {
        return writeSetting("writeLockSleep", SETTING_LOCK_SLEEP, seconds, bundle);
    }

    public boolean readUnlockedDisconnectedSleep(BleLockBundle bundle) {
        return readSetting("readUnlockedDisconnectedSleep", SETTING_UNLOCKED_SLEEP, bundle);
    }

    public boolean writeUnlockedDisconnectedSleep(int seconds, BleLockBundle bundle) {
        return writeSetting("writeUnlockedDisconnectedSleep", SETTING_UNLOCKED_SLEEP, seconds, bundle);
    }

    public boolean readAudioSetting(BleLockBundle bundle) {
        return readSetting("readAudioSetting", SETTING_AUDIO, bundle);
    }

    public boolean writeAudioSetting(int audio, BleLockBundle bundle) {
        return writeSetting("writeAudioSetting", SETTING_AUDIO, audio, bundle);
    }

    public boolean readKeyfob(BleLockBundle bundle) {
        return readSetting("readKeyfob", SETTING_KEYFOB_MAC, bundle);
    }

    public boolean writeBumpThreshold(int threshold, BleLockBundle bundle) {
        return writeSetting("writeBumpThreshold", SETTING_BUMP_THRESHOLD, threshold, bundle);
    }

    public boolean writeBumpSensitivity(int sensitivity, BleLockBundle bundle) {
        return writeSetting("writeBumpSensitivity", SETTING_BUMP_SENSITIVITY, sensitivity, bundle);
    }

    /** One half of a key for a key slot; the index carries the slot, with 0x80 for the upper half. */
    void writeKeyHalf(byte[] key, int keyId, LockCommandUtil.KeySlot half, BleLockBundle bundle) {
        // Example: keyId 2 with the UPPER half copies key bytes 8 to 15 and sends index 2 | 0x80 =
        // 130, while the LOWER half copies bytes 0 to 7 under index 2. The key needs at least 16
        // bytes for the upper half, or arraycopy throws. keyId must stay below 0x80 for the flag
        // to stay distinct.
        byte[] value = new byte[8];
        System.arraycopy(key, half == LockCommandUtil.KeySlot.UPPER ? 8 : 0, value, 0, 8);
        bundle.queue.queueCommand(Command.KEY_WRITE, keyId | (half == LockCommandUtil.KeySlot.UPPER ? 0x80 : 0), value);
        this.bundle = bundle;
        sendNext(bundle);
    }

    private boolean send(BleLockBundle bundle, Command command, int index, long value) {
        // Queue, remember, then try to send: if the lock is still answering an earlier command,
        // this one waits in the queue until sendCounterResponse.
        bundle.queue.queueCommand(command, index, value);
        this.bundle = bundle;
        sendNext(bundle);
        return true;
    }

    /** Writes the next queued command, unless the lock is not ready or has one to answer. */
    void sendNext(BleLockBundle bundle) {
        // Nothing is written until the connection, its characteristic and a context packet are all
        // known; queued commands wait for a later sendNext.
        if (bundle.gatt == null || bundle.characteristicBundle == null || bundle.contextPacket == null
                || bundle.queue.awaitingCounter) {
            return;
        }
        // The frame is built at send time from the lock's current counter, not when the command
        // was queued.
        byte[] frame = bundle.queue.nextFrame(bundle.contextPacket.getCounter());
        if (frame != null) {
            // Set before the write, so a sendNext during the write cannot put a second frame out.
            bundle.queue.awaitingCounter = true;
            bleService.write(bundle.gatt, bundle.characteristicBundle, bundle.queuedActions, frame);
        }
    }

    public void quickScan() {
        advertise(new byte[]{QUICK_SCAN});
    }

    public void quickLock(String mac, BleLockBundle bundle, int quickCommandCode) {
        quickCommand(Command.LOCK, mac, bundle, quickCommandCode);
    }

    public void quickUnlock(String mac, BleLockBundle bundle, int quickCommandCode) {
        quickCommand(Command.UNLOCK, mac, bundle, quickCommandCode);
    }

    private void quickCommand(Command command, String mac, BleLockBundle bundle, int quickCommandCode) {
        // The quick-command code takes the counter's place; a null frame means the bundle has no
        // key to seal it.
        byte[] frame = bundle.queue.frame(command, quickCommandCode);
        if (frame == null) {
            LogHelper.e("LockCommandSender", "No key for a quick command");
            return;
        }
        // Payload layout: byte 0 is QUICK_COMMAND, bytes 1 to 6 are the lock's MAC, and the frame
        // follows. For example, a 16-byte frame gives a 23-byte payload.
        byte[] payload = new byte[7 + frame.length];
        payload[0] = QUICK_COMMAND;
        System.arraycopy(LockCommandUtil.addressBytes(mac), 0, payload, 1, 6);
        System.arraycopy(frame, 0, payload, 7, frame.length);
        advertise(payload);
    }

    private void advertise(byte[] payload) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeAdvertiser advertiser = adapter == null ? null : adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            LogHelper.e("LockCommandSender", "Bluetooth LE advertising unavailable");
            return;
        }
        // Only one advert runs at a time: the previous one is stopped before its callback is
        // replaced.
        stopAdvertising();
        // The empty callback serves as the handle that stopAdvertising passes back to the
        // platform.
        advertising = new AdvertiseCallback() {
        };
        // Advertised at low latency, not connectable, for QUICK_ADVERTISE_MS; the payload goes out
        // as manufacturer data under BluetoothLEDevice.COMPANY_ID.
        advertiser.startAdvertising(new AdvertiseSettings.Builder()
                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                        .setConnectable(false)
                        .setTimeout(QUICK_ADVERTISE_MS)
                        .build(),
                new AdvertiseData.Builder().addManufacturerData(BluetoothLEDevice.COMPANY_ID, payload).build(),
                advertising);
    }

    private void stopAdvertising() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeAdvertiser advertiser = adapter == null ? null : adapter.getBluetoothLeAdvertiser();
        if (advertiser != null && advertising != null) {
            advertiser.stopAdvertising(advertising);
        }
        // Cleared even when no advertiser is available, so a stale callback is never reused.
        advertising = null;
    }
}
