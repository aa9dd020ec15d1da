/*
 * Generic view of a GATT characteristic's value, write mode and UUID string.
 */
package net.dalsalix.mc.ble;

public interface GenericBluetoothGattCharacteristic {

    byte[] getValue();

    void setValue(byte[] value);

    void setWriteType(boolean withResponse);

    String getUuid();
}
