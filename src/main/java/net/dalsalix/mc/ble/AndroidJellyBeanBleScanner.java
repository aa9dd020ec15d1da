/*
 * Scans through the adapter's older LE scan API, with no service filter, and reports each result
 * that has a non-empty scan record as an all-matches result with the device address, signal
 * strength and raw record. Start and stop share the registered adapter callback.
 */
package net.dalsalix.mc.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.UUID;

import net.dalsalix.mc.utils.Log;

@TargetApi(18)
public class AndroidJellyBeanBleScanner extends AndroidBleScanner
{
    private final static String TAG = AndroidJellyBeanBleScanner.class.getSimpleName();

    private BluetoothAdapter.LeScanCallback scanCallback;

    public AndroidJellyBeanBleScanner(Context context, BluetoothManager bluetoothManager, UUID serviceUUID)
    {
        super(context, bluetoothManager, serviceUUID);
    }

    protected void startScanInner(final ScanResultCallback callback)
    {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        if (bluetoothAdapter == null) {
            return;
        }

        // A running scan is stopped before its callback is replaced, since the adapter stops a
        // scan by callback instance.
        if (scanCallback != null) {
            stopScanInner();
            scanCallback = null;
        }

        scanCallback = ((device, rssi, scanRecord) -> {
            // Missing or empty advertisement data is dropped rather than reported.
            if (scanRecord == null || scanRecord.length == 0) {
                return;
            }
            callback.onScanResult(new GenericScanResultImpl(device.getAddress(), rssi, scanRecord), CallbackType.AllMatches);
        });

        bluetoothAdapter.startLeScan(scanCallback);
    }

    protected void stopScanInner()
    {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        if (bluetoothAdapter == null) {
            return;
        }
        try {
            bluetoothAdapter.stopLeScan(scanCallback);
        } catch (Exception e) {
            Log.d(TAG, "Couldn't stop scanning.", e);
        }
    }
}
