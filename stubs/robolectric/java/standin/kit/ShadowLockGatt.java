package standin.kit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import standin.ble.ShadowGattClient;

/**
 * Stand-in shadow of BluetoothGatt: what the app writes to a stand-in lock's GATT server, and its
 * disconnects, reach that StandInLock. It extends the library's GATT client stand-in, as one shadow
 * serves both.
 */
@Implements(BluetoothGatt.class)
public class ShadowLockGatt extends ShadowGattClient {

    @RealObject
    private BluetoothGatt gatt;

    private StandInLock lock() {
        StandInLock lock = StandInLock.at(gatt.getDevice().getAddress());
        return lock != null && lock.isConnected() ? lock : null;
    }

    @Override
    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        StandInLock lock = lock();
        boolean written = super.writeCharacteristic(characteristic);
        if (written && lock != null) {
            lock.onWrite(characteristic.getValue());
        }
        return written;
    }

    @Override
    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        StandInLock lock = lock();
        boolean written = super.writeDescriptor(descriptor);
        if (written && lock != null) {
            lock.onDescriptorWrite(descriptor);
        }
        return written;
    }

    @Override
    @Implementation
    protected void disconnect() {
        StandInLock lock = lock();
        if (lock != null) {
            lock.onDisconnect();
        }
        super.disconnect();
    }
}
