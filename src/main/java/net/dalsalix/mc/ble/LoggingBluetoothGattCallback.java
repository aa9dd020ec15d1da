/*
 * Decorates a BluetoothGattCallback: every overridden callback writes a debug line under the given
 * tag, then forwards the same arguments to the inner callback, so logging never changes what the
 * inner one sees. Characteristic values are logged as hex at the moment the callback arrives.
 */
package net.dalsalix.mc.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.utils.Log;

/**
 * Logs each GATT callback, then hands it to the inner callback.
 */
public class LoggingBluetoothGattCallback extends BluetoothGattCallback {

    private final String tag;
    /**
     * The inner callback receives only the callbacks overridden here; others, such as onPhyUpdate,
     * fall to the base class's empty bodies.
     */
    private final BluetoothGattCallback inner;

    public LoggingBluetoothGattCallback(String tag, BluetoothGattCallback inner) {
        this.tag = tag;
        this.inner = inner;
    }

    /**
     * Prefixes each line with "BluetoothGattCallback." so the log shows which callback fired, e.g.
     * "BluetoothGattCallback.onMtuChanged mtu: 247, status: 0".
     */
    private void log(String msg) {
        Log.d(tag, "BluetoothGattCallback." + msg);
    }

    /**
     * Reads the value before the inner callback runs; a characteristic with no value yet logs
     * "<null>" instead of throwing.
     */
    private static String describe(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        return characteristic.getUuid() + ", " + (value == null ? "<null>" : CodecUtils.toHex(value));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Logging comes first, so the line appears even if the inner callback throws.
        log("onConnectionStateChange status: " + status + ", newState: " + newState);
        inner.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        log("onServicesDiscovered status: " + status);
        inner.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        log("onCharacteristicRead " + describe(characteristic) + ", status: " + status);
        inner.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        log("onCharacteristicWrite " + describe(characteristic) + ", status: " + status);
        inner.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications arrive here; the logged hex is the value as delivered, before the inner
        // callback handles it.
        log("onCharacteristicChanged " + describe(characteristic));
        inner.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        log("onDescriptorRead " + descriptor.getUuid() + ", status: " + status);
        inner.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        log("onDescriptorWrite " + descriptor.getUuid() + ", status: " + status);
        inner.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // The status is logged next to the MTU because Android reports both, and a nonzero status
        // means the change failed.
        log("onMtuChanged mtu: " + mtu + ", status: " + status);
        inner.onMtuChanged(gatt, mtu, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        log("onReadRemoteRssi rssi: " + rssi + ", status: " + status);
        inner.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        log("onReliableWriteCompleted status: " + status);
        inner.onReliableWriteCompleted(gatt, status);
    }
}
