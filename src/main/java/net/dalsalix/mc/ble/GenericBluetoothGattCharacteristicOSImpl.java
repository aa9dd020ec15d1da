/*
 * Adapts an Android GATT characteristic to the generic interface by forwarding each call, and
 * exposes the wrapped object so the device class can hand it back to Android.
 */
package net.dalsalix.mc.ble;

import android.bluetooth.BluetoothGattCharacteristic;

class GenericBluetoothGattCharacteristicOSImpl implements GenericBluetoothGattCharacteristic {

    private final BluetoothGattCharacteristic inner;

    public GenericBluetoothGattCharacteristicOSImpl(BluetoothGattCharacteristic inner) {
        this.inner = inner;
    }

    public BluetoothGattCharacteristic getInner() {
        return inner;
    }

    public byte[] getValue() {
        return inner.getValue();
    }

    public void setValue(byte[] value) {
        inner.setValue(value);
    }

    /**
     * true selects a write with response (WRITE_TYPE_DEFAULT), false a write without response.
     */
    public void setWriteType(boolean withResponse) {
        inner.setWriteType(
                withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        );
    }

    @Override
    public String getUuid() {
        return inner.getUuid().toString();
    }
}
