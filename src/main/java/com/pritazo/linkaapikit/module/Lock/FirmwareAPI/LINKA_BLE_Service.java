/*
 * Opens a GATT connection to a lock by address and drives it through a shared
 * BluetoothGattQueuedActions. The built-in callback starts discovery on connect and queues a
 * firmware revision read once services are found. It calls completed after every read, write and
 * descriptor write, so the next queued operation starts. Callers must wait for
 * ACTION_GATT_SERVICES_DISCOVERED before getCharacteristicBundle, then queue notification enables
 * and command frames through enableNotification and write, which only queue and return at once.
 * Results reach the receivers as Intents, each posted separately to the main looper.
 */
package com.pritazo.linkaapikit.module.Lock.FirmwareAPI;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.pritazo.linkaapikit.module.Lock.BLE.BluetoothLeQueuedService;
import com.pritazo.linkaapikit.module.helpers.LogHelper;
import com.pritazo.linkaapikit.module.widget.LockGattUpdateReceiver;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import lockprotocol.GattEventType;

/**
 * The lock's GATT service. Commands are written to COMMAND; the lock notifies its packets on DATA
 * and its log text on DEBUG, and names its firmware in the standard firmware revision
 * characteristic. Every GATT event, and the bond state broadcasts of the system, go as an Intent
 * with the lock's address to the registered LockGattUpdateReceivers, on the main thread.
 */
public class LINKA_BLE_Service {

    public static final UUID SERVICE = UUID.fromString("7a3e0001-5c1d-4b8e-9f2a-41d06c8b1e55");
    public static final UUID COMMAND = UUID.fromString("7a3e0002-5c1d-4b8e-9f2a-41d06c8b1e55");
    public static final UUID DATA = UUID.fromString("7a3e0003-5c1d-4b8e-9f2a-41d06c8b1e55");
    public static final UUID DEBUG = UUID.fromString("7a3e0004-5c1d-4b8e-9f2a-41d06c8b1e55");
    /**
     * The standard Device Information service, its Firmware Revision String characteristic, and
     * the Client Characteristic Configuration descriptor that switches notifications on.
     */
    public static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final String ACTION_GATT_CONNECTED = "com.pritazo.linkaapikit.GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.pritazo.linkaapikit.GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.pritazo.linkaapikit.GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.pritazo.linkaapikit.DATA_AVAILABLE";
    public static final String ACTION_READ_REMOTE_RSSI = "com.pritazo.linkaapikit.READ_REMOTE_RSSI";
    public static final String EXTRA_ADDRESS = "address";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_UUID = "uuid";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_RSSI = "rssi";

    public static class BluetoothGattCharacteristicBundle {
        public BluetoothGattCharacteristic command;
        public BluetoothGattCharacteristic data;
        public BluetoothGattCharacteristic debug;
    }

    private final Context context;
    private final Handler mainThread;
    /**
     * Copy-on-write, so report can iterate while receivers are added or removed from another
     * thread or from inside onReceive.
     */
    private final List<LockGattUpdateReceiver> receivers = new CopyOnWriteArrayList<>();

    public LINKA_BLE_Service(Context context) {
        this.context = context;
        this.mainThread = new Handler(context.getMainLooper());
        // Bond state broadcasts are forwarded with the system action and extras kept, plus the
        // added EXTRA_ADDRESS.
        BroadcastReceiver bondState = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    report(intent.putExtra(EXTRA_ADDRESS, device.getAddress()));
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The flag argument exists from API 33 (TIRAMISU) on. System broadcasts such as bond
        // changes still reach a not-exported receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(bondState, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(bondState, filter);
        }
    }

    public void addReceiver(LockGattUpdateReceiver receiver) {
        receivers.add(receiver);
    }

    public void removeReceiver(LockGattUpdateReceiver receiver) {
        receivers.remove(receiver);
    }

    private void report(final Intent intent) {
        for (final LockGattUpdateReceiver receiver : receivers) {
            // There is one post per receiver, and all share the same Intent object. A receiver
            // removed after the post still gets this call.
            mainThread.post(() -> receiver.onReceive(intent));
        }
    }

    public BluetoothGatt connect(String address, BluetoothGattCallback callback,
                                 BluetoothLeQueuedService.BluetoothGattQueuedActions actions) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // No adapter means the device has no Bluetooth, and the caller gets null instead of a
        // connection.
        if (adapter == null) {
            return null;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // autoConnect false makes one direct attempt, and TRANSPORT_LE keeps dual-mode devices on
        // LE. A caller-supplied callback replaces GattCallback, so it must call actions.completed
        // after each operation or the queue stops after the first.
        return device.connectGatt(context, false, callback != null ? callback : new GattCallback(actions),
                BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Null until the services are discovered or when the lock's service is missing.
     */
    public BluetoothGattCharacteristicBundle getCharacteristicBundle(BluetoothGatt gatt,
                                                                     BluetoothLeQueuedService.BluetoothGattQueuedActions actions) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE);
        if (service == null) {
            return null;
        }
        BluetoothGattCharacteristicBundle bundle = new BluetoothGattCharacteristicBundle();
        bundle.command = service.getCharacteristic(COMMAND);
        bundle.data = service.getCharacteristic(DATA);
        bundle.debug = service.getCharacteristic(DEBUG);
        // A missing debug characteristic stays null in the bundle, but without command or data the
        // whole bundle is null.
        return bundle.command == null || bundle.data == null ? null : bundle;
    }

    public boolean enableNotification(GattEventType type, final BluetoothGatt gatt, BluetoothGattCharacteristicBundle bundle,
                                      BluetoothLeQueuedService.BluetoothGattQueuedActions actions) {
        // Any type other than DATA selects the debug characteristic.
        BluetoothGattCharacteristic characteristic = type == GattEventType.DATA ? bundle.data : bundle.debug;
        // The local switch makes Android deliver notifications, and the descriptor write queued
        // below asks the lock to send them. True is returned once the write is queued, before it
        // succeeds.
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) {
            return false;
        }
        actions.add(() -> {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(descriptor);
        });
        return true;
    }

    public void write(final BluetoothGatt gatt, final BluetoothGattCharacteristicBundle bundle,
                      BluetoothLeQueuedService.BluetoothGattQueuedActions actions, final byte[] frame) {
        actions.add(() -> {
            // The bundle's command characteristic is shared by every queued write, so each frame
            // is set only when its action runs. Setting it at queue time would let a later frame
            // overwrite one still waiting.
            bundle.command.setValue(frame);
            return gatt.writeCharacteristic(bundle.command);
        });
    }

    /**
     * Drops Android's cached services of this device (a hidden method), so the next discovery
     * reads them afresh.
     */
    public boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // Returns false when the method is absent, inaccessible, or throws.
            return (Boolean) gatt.getClass().getMethod("refresh").invoke(gatt);
        } catch (ReflectiveOperationException e) {
            LogHelper.e("LINKA_BLE_Service", "refresh failed: " + e);
            return false;
        }
    }

    private void broadcast(String action, BluetoothGatt gatt, Intent extras) {
        report(extras.setAction(action).putExtra(EXTRA_ADDRESS, gatt.getDevice().getAddress()));
    }

    private class GattCallback extends BluetoothGattCallback {

        private final BluetoothLeQueuedService.BluetoothGattQueuedActions actions;

        GattCallback(BluetoothLeQueuedService.BluetoothGattQueuedActions actions) {
            this.actions = actions;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery starts right after the connected event is sent. Other states, such as
            // connecting and disconnecting, are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED, gatt, new Intent());
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast(ACTION_GATT_DISCONNECTED, gatt, new Intent().putExtra(EXTRA_STATUS, status));
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            BluetoothGattService info = gatt.getService(DEVICE_INFORMATION);
            final BluetoothGattCharacteristic firmware = info == null ? null : info.getCharacteristic(FIRMWARE_REVISION);
            // The firmware read is queued before the discovery Intent goes out, so it runs ahead
            // of anything receivers queue in response on the main thread.
            if (firmware != null) {
                actions.add(() -> gatt.readCharacteristic(firmware));
            }
            broadcast(ACTION_GATT_SERVICES_DISCOVERED, gatt, new Intent());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications from DATA and DEBUG and the firmware read all arrive here, told apart
            // by EXTRA_UUID.
            broadcast(ACTION_DATA_AVAILABLE, gatt, new Intent()
                    .putExtra(EXTRA_UUID, characteristic.getUuid().toString())
                    .putExtra(EXTRA_DATA, characteristic.getValue()));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Read results are broadcast like notifications, and then the queue moves on; the read
            // status is not checked.
            onCharacteristicChanged(gatt, characteristic);
            actions.completed();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // completed runs whatever the status, so a failed write still frees the queue for the
            // next action.
            actions.completed();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            actions.completed();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // RSSI reads are not part of the action queue, so this never calls completed.
            broadcast(ACTION_READ_REMOTE_RSSI, gatt, new Intent().putExtra(EXTRA_RSSI, rssi));
        }
    }
}
