/*
 * Backs BleLockManagerHelper with the Android Bluetooth service reached through a Context.
 * Scanners come from AndroidBleScannerFactory for the parsed service UUID. Devices are resolved by
 * address through the system BluetoothManager and its adapter, then wrapped for async use.
 */
package net.dalsalix.mc.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.UUID;

import net.dalsalix.mc.ble.AndroidBleScannerFactory;
import net.dalsalix.mc.ble.AsyncBluetoothDeviceImpl;
import net.dalsalix.mc.ble.BleScanner;
import net.dalsalix.mc.ble.GenericAsyncBluetoothDevice;
import net.dalsalix.mc.ble.GenericAsyncBluetoothDeviceOSImpl;

public class BleLockManagerHelperOSImpl implements BleLockManagerHelper {
    private static final String TAG = BleLockManagerHelperOSImpl.class.getSimpleName();

    private final Context context;

    public BleLockManagerHelperOSImpl(Context context) {
        this.context = context;
    }

    private BluetoothManager getBluetoothManager() {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    @Override
    public BleScanner createScanner(String serviceUUID) {
        // UUID.fromString throws IllegalArgumentException on a malformed service UUID.
        return new AndroidBleScannerFactory(context, UUID.fromString(serviceUUID)).build();
    }

    /**
     * Returns null when the Bluetooth service or its adapter is missing; BleLockCommunicatorImpl
     * turns that null into a thrown lock not found error.
     */
    @Override public GenericAsyncBluetoothDevice getGenericAsyncBluetoothDeviceByAddress(String address) {
        BluetoothManager bluetoothManager = getBluetoothManager();
        if (bluetoothManager == null) {
            return null;
        }

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return null;
        }

        // getRemoteDevice throws IllegalArgumentException for an invalid address string, and
        // returns a device object for any valid one, even if nothing is in range.
        android.bluetooth.BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

        return new GenericAsyncBluetoothDeviceOSImpl(context, AsyncBluetoothDeviceImpl.create(bluetoothManager, device));
    }
}
