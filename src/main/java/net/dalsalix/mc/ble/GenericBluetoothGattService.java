/*
 * Looks up a service's characteristics by UUID string, singly or many at once; both lookups are
 * asynchronous.
 */
package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.Promise;

import java.util.Map;

public interface GenericBluetoothGattService {

    /**
     * Resolves with null when the service has no such characteristic.
     */
    Promise<GenericBluetoothGattCharacteristic> getCharacteristicAsync(String uuid);

    /**
     * The characteristics found, by UUID.
     */
    Promise<Map<String, GenericBluetoothGattCharacteristic>> getCharacteristicsAsync(String[] uuids);
}
