/*
 * Supplies BLE scanners for a service UUID and async device wrappers looked up by address.
 */
package net.dalsalix.mc.manager;

import net.dalsalix.mc.ble.BleScanner;
import net.dalsalix.mc.ble.GenericAsyncBluetoothDevice;

public interface BleLockManagerHelper {

    BleScanner createScanner(String serviceUUID);

    GenericAsyncBluetoothDevice getGenericAsyncBluetoothDeviceByAddress(String address);
}
