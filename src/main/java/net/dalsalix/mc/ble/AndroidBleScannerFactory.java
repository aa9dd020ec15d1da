/*
 * Chooses a Bluetooth LE scanner for the running device: the one built on the LE scanner API from
 * API level 21, the adapter-based one on levels 18 to 20, and null below 18 or when the context
 * gives no Bluetooth service, so callers must handle null.
 */
package net.dalsalix.mc.ble;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import java.util.UUID;

public class AndroidBleScannerFactory implements BleScannerFactory
{
    private final Context context;
    private final UUID serviceUUID;

    public AndroidBleScannerFactory(Context context, UUID serviceUUID)
    {
        this.context = context;
        this.serviceUUID = serviceUUID;
    }

    @Override
    public BleScanner build()
    {
        BluetoothManager systemService = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (systemService == null) {
            return null;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new AndroidDefaultBleScanner(this.context, systemService, serviceUUID);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new AndroidJellyBeanBleScanner(this.context, systemService, serviceUUID);
        } else {
            return null;
        }
    }
}
