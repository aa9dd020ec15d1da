/*
 * Platform-neutral device used by the lock transport: connect, discover services, look up a
 * service and its characteristics, enable notifications, then write and observe changes.
 */
package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Observable;

/**
 * A Bluetooth device as the lock transport uses it, free of Android types.
 */
public interface GenericAsyncBluetoothDevice {

    Promise<Void> connectAsync();

    Promise<Void> disconnectAsync();

    Promise<Void> discoverServicesAsync();

    Promise<Void> enableCharacteristicNotificationAsync(GenericBluetoothGattCharacteristic characteristic);

    Observable<GenericBluetoothGattCharacteristic> getOnCharacteristicChanged();

    Observable<Void> getOnConnectionLost();

    Observable<Integer> getOnMtuSizeChanged();

    /**
     * Null when the device has no such service.
     */
    GenericBluetoothGattService getService(String uuid);

    /**
     * Priority uses the local enum, so callers need no Android constants.
     */
    Promise<Void> requestConnectionPriorityAsync(ConnectionPriority connectionPriority);

    /**
     * Resolves to an Integer, while later MTU changes also arrive through getOnMtuSizeChanged.
     */
    Promise<Integer> requestMtuAsync(int mtu);

    Promise<Void> writeCharacteristicAsync(GenericBluetoothGattCharacteristic characteristic);

    enum ConnectionPriority {
        High,
        Medium,
        Low
    }
}
