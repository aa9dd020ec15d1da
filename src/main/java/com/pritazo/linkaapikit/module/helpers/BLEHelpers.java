/*
 * Finds the phone's Bluetooth adapter for talking to locks, and refuses devices without the
 * Bluetooth LE feature.
 */
package com.pritazo.linkaapikit.module.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class BLEHelpers {

    /**
     * Returns the Bluetooth adapter, or null when the device has no Bluetooth LE.
     */
    public static BluetoothAdapter checkBLESupportForAdapter(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            LogHelper.e("BLEHelpers", "Bluetooth LE not supported");
            return null;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getSystemService may return null, and getAdapter returns null on a device without
        // Bluetooth. Both give null, the same as missing LE support, so callers need only one
        // check.
        return bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }
}
