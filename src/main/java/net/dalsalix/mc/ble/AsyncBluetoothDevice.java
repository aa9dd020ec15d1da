/*
 * Wraps Android's GATT client so each request returns a promise and each unsolicited callback
 * becomes an observable stream.
 */
package net.dalsalix.mc.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Observable;

/**
 * The GATT client of one Bluetooth device, with promises in place of callbacks.
 */
public interface AsyncBluetoothDevice {

    /**
     * Connect, then discoverServicesAsync, before reading or writing characteristics, which belong
     * to discovered services.
     */
    Promise<Void> connectAsync(Context context);

    Promise<Void> disconnectAsync();

    Promise<Void> discoverServicesAsync();

    /**
     * Gives direct access to the underlying BluetoothGatt for calls this interface does not wrap.
     */
    BluetoothGatt getGatt();

    Observable<BluetoothGattCharacteristic> getOnCharacteristicChanged();

    Observable<Integer> getOnConnectionStateChanged();

    Observable<Integer> getOnMtuSizeChangedChanged();

    Promise<BluetoothGattCharacteristic> readCharacteristicAsync(BluetoothGattCharacteristic characteristic);

    Promise<BluetoothGattDescriptor> readDescriptorAsync(BluetoothGattDescriptor descriptor);

    Promise<Boolean> requestConnectionPriorityAsync(int connectionPriority);

    Promise<Integer> requestMtuAsync(int mtu);

    /**
     * The characteristic carries the value to write, as BluetoothGattCharacteristic does on
     * Android.
     */
    Promise<Void> writeCharacteristicAsync(BluetoothGattCharacteristic characteristic);

    Promise<Void> writeDescriptorAsync(BluetoothGattDescriptor descriptor);
}
