package standin.ble;

import android.bluetooth.BluetoothGatt;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the OS's GATT client (replaces Robolectric's ShadowBluetoothGatt, whose disconnect
 * and close are not wired to BluetoothGatt on this SDK): disconnect reports STATE_DISCONNECTED to
 * the connection's callback, as the OS does.
 */
@Implements(BluetoothGatt.class)
public class ShadowGattClient extends ShadowBluetoothGatt {

    @Implementation
    @Override
    protected void disconnect() {
        super.disconnect();
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
    }
}
