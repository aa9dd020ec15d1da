/*
 * Runs Bluetooth LE scans through the platform LE scanner, filtered to the configured service
 * UUID, and turns each platform result into a generic scan result for the caller's callback.
 * startScanInner replaces any running platform callback with a new one. stopScanInner first
 * reports as lost every device still recorded from a first-match result, then stops the platform
 * scan. The two share the current platform callback and the map of recorded devices.
 */
package net.dalsalix.mc.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.core.content.ContextCompat;

import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.model.TkErrorDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dalsalix.mc.utils.Log;

@TargetApi(21)
public class AndroidDefaultBleScanner extends AndroidBleScanner
{
    private final static String TAG = AndroidDefaultBleScanner.class.getSimpleName();

    private static boolean DEBUG = false;

    /**
     * Devices reported with a first-match scan result, kept so that a lost event can be
     * delivered for each of them once they are lost or the scanning stops.
     */
    private Map<String, ScanResultCallback> discoveredDeviceAddressesWaitingForLostEvent = new HashMap<>();

    /**
     * The platform callback of the running scan, or null when none runs; stopScan needs the same
     * instance that was given to startScan.
     */
    private ScanCallback scanCallback;

    public AndroidDefaultBleScanner(Context context, BluetoothManager bluetoothManager, UUID serviceUUID)
    {
        super(context, bluetoothManager, serviceUUID);
    }

    private ScanSettings buildScanSettings()
    {
        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        return scanSettingsBuilder.build();
    }

    @TargetApi(21)
    private BluetoothLeScanner getBluetoothLeScanner()
    {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        return bluetoothAdapter != null
                ? bluetoothAdapter.getBluetoothLeScanner()
                : null;
    }

    /**
     * Converts only the two types that reach the reporting step of onScanResult; a first match
     * becomes FirstAndLastMatch, as a lost event is sent later for that device.
     */
    private CallbackType translateCallbackType(int type)
    {
        switch (type) {
            case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                return CallbackType.AllMatches;
            case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                return CallbackType.FirstAndLastMatch;
            default:
                throw new UnsupportedOperationException("Unexpected callback type " + type);
        }
    }

    protected void startScanInner(final ScanResultCallback callback)
    {
        final ScanSettings settings = buildScanSettings();

        // only report devices advertising the configured service UUID
        final List<ScanFilter> scanFilters = Collections.singletonList(
                new ScanFilter.Builder()
                        .setServiceUuid(new ParcelUuid(getServiceUUID()))
                        .build());

        // scanning requires the coarse location permission on Android M and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The check comes before any state changes, so a missing permission leaves a running
            // scan and scanCallback as they were and reaches the caller as an exception.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new TkException(new TkErrorDescriptor("PermissionDenied", "Permission ACCESS_COARSE_LOCATION is required", null));
            }
        }

        final BluetoothLeScanner bluetoothLeScanner = getBluetoothLeScanner();
        // With no adapter, or none returned by it, nothing starts and scanCallback keeps its
        // previous value.
        if (bluetoothLeScanner == null) {
            Log.i(TAG, "Couldn't get BluetoothLeScanner");
            return;
        }

        // Restarting while a scan runs stops it first, which also sends lost events for every
        // recorded device, so the map is empty for the new scan.
        if (this.scanCallback != null) {
            stopScanInner();
            this.scanCallback = null;
        }

        // start scanning
        this.scanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                Log.w(TAG, "onBatchScanResults");
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Log.w(TAG, "Scanning failed with error code " + errorCode + ".");
            }

            @Override
            public void onScanResult(int callbackType, ScanResult scanResult) {
                super.onScanResult(callbackType, scanResult);
                if (scanResult == null) {
                    if (DEBUG) {
                        Log.d(TAG, "scan result was null");
                    }
                    return;
                }
                BluetoothDevice device = scanResult.getDevice();
                // Lost results report the device and end here; first matches are recorded and then
                // handled like all-matches results; other types are dropped.
                switch (callbackType) {
                    case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                        String address = scanResult.getDevice().getAddress();
                        // Removing the address keeps a later stopScanInner from reporting this
                        // device lost a second time.
                        discoveredDeviceAddressesWaitingForLostEvent.remove(address); //saves some memory

                        callback.onDeviceLost(address);
                        return;
                    case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                        discoveredDeviceAddressesWaitingForLostEvent.put(scanResult.getDevice().getAddress(), callback);
                    // fall through
                    case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                        // we process the scan results below
                        break;
                    default:
                        // should never happen
                        return;
                }

                ScanRecord scanRecord = scanResult.getScanRecord();

                // This check follows the switch, so a first match lacking a scan record is still
                // recorded and later gets a lost event.
                if (device == null || scanRecord == null) {
                    // should never happen
                    if (DEBUG) {
                        Log.d(TAG, "device or scanRecord was null");
                    }
                    return;
                }
                // Only ALL_MATCHES and FIRST_MATCH get this far, so translateCallbackType does not
                // throw on this path.
                callback.onScanResult(new GenericScanResultImpl(device.getAddress(), scanResult.getRssi(), scanRecord.getBytes()),
                                      translateCallbackType(callbackType));
            }
        };

        bluetoothLeScanner.startScan(scanFilters, settings, this.scanCallback);
    }

    protected void stopScanInner()
    {
        BluetoothLeScanner bluetoothLeScanner = getBluetoothLeScanner();
        // Without an LE scanner no lost events are sent and the map and scanCallback stay as they
        // were.
        if (bluetoothLeScanner == null) {
            Log.i(TAG, "Couldn't get BluetoothLeScanner");
            return;
        }
        // Lost events go out before the platform scan stops; the finally block still stops the
        // scan if a callback throws, though the map then keeps its entries.
        try {
            for (Map.Entry<String, ScanResultCallback> callbackEntry : discoveredDeviceAddressesWaitingForLostEvent.entrySet()) {
                callbackEntry.getValue().onDeviceLost(callbackEntry.getKey());
            }

            discoveredDeviceAddressesWaitingForLostEvent.clear();
        } finally {
            if (this.scanCallback != null) {
                try {
                    bluetoothLeScanner.stopScan(this.scanCallback);
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't stop scanning.", e);
                }
                // A null field makes a repeated stop skip stopScan and lets the next start skip
                // its own stop step.
                this.scanCallback = null;
            }
        }
    }
}
