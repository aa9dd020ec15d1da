package net.dalsalix.mc.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenSource;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.util.UUID;

import net.dalsalix.mc.utils.Log;

/**
 * Base for the platform scanners. Only one scan runs per instance at a time. Subclasses supply
 * startScanInner/stopScanInner, and this class calls them again as the Bluetooth adapter turns on
 * and off.
 */
public abstract class AndroidBleScanner implements BleScanner
{
    private final static String TAG = AndroidBleScanner.class.getSimpleName();

    private static boolean DEBUG = false;

    private final UUID serviceUUID;

    private Promise<Void> currentScan;

    private CancellationToken currentScanCancellationToken;

    private final BluetoothManager bluetoothManager;

    private final Context context;

    public static void enableDebugLogging(boolean enabled)
    {
        DEBUG = enabled;
    }

    public AndroidBleScanner(Context context, BluetoothManager bluetoothManager, UUID serviceUUID)
    {
        this.context = context;
        this.bluetoothManager = bluetoothManager;
        this.serviceUUID = serviceUUID;
    }

    /**
     * A start that fails (for example for a missing permission) unregisters the receiver and
     * throws. The returned promise finishes only after cancellation. It then stops scanning and
     * unregisters the receiver, and any error is logged and swallowed, so it resolves with null.
     */
    private Promise<Void> scanAsync(final ScanResultCallback callback, CancellationToken cancellationToken) {
        final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (!action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    return;
                }
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (DEBUG) {
                            Log.d(TAG, "Bluetooth is off now");
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if (DEBUG) {
                            Log.d(TAG, "Turning Bluetooth off");
                        }
                        // Scanning is stopped as soon as the adapter starts turning off; STATE_OFF
                        // itself only logs.
                        stopScanInner();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (DEBUG) {
                            Log.d(TAG, "Bluetooth is on now");
                        }
                        // Each time the adapter comes back on, scanning restarts with the same
                        // callback, so one scan call survives Bluetooth being toggled. A failed
                        // start is logged, as nobody waits for it here.
                        try {
                            startScanInner(callback);
                        } catch (RuntimeException e) {
                            Log.e(TAG, "Error on scanning for bluetooth devices.", e);
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        if (DEBUG) {
                            Log.d(TAG, "Turning Bluetooth on now");
                        }
                        break;
                }
            }
        };

        // A broadcast receiver reacts to changes in bluetooth state, and scanning is also started
        // right away on the current bluetooth adapter if it is currently enabled.

        context.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        try {
            // We have to get the adapter after registering the receiver so that we don't miss a
            // NOT_ENABLED->ENABLED transition.
            final BluetoothAdapter currentAdapter = getBluetoothAdapter();
            if (currentAdapter != null && currentAdapter.isEnabled()) {
                startScanInner(callback);
            }
        } catch (RuntimeException e) {
            context.unregisterReceiver(mReceiver);
            throw e;
        }

        return Async.first().continueAsyncOnUi(ignore -> {
            final PromiseSource<Void> promiseSource = new PromiseSource<>();
            // This promise resolves only once cancellation is requested, so the following stop
            // step waits until then.
            cancellationToken.register(() -> promiseSource.setResult(null));
            return promiseSource.getPromise();
        }).<Void>continueOnUi(ignore -> {
            stopScanInner();
            return null;
        }).finallyOnUi(() -> {
            // Runs on success and on failure, so the receiver is never left registered after the
            // chain ends.
            context.unregisterReceiver(mReceiver);
        }).catchOnUi(e -> {
            Log.e(TAG, "Error on scanning for bluetooth devices.", e);
            return null;
        });
    }

    BluetoothAdapter getBluetoothAdapter() {
        // Null when no BluetoothManager was given; callers treat that like a missing adapter.
        return bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    Context getContext() {
        return context;
    }

    UUID getServiceUUID() {
        return serviceUUID;
    }

    @Override
    public ObserverRegistration scan(final ScanResultCallback scanResultCallback)
    {
        // The token is set for the whole life of a scan and cleared only through the returned
        // registration or a failed start.
        if (currentScanCancellationToken != null) {
            throw new IllegalStateException("already scanning");
        }

        final CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
        currentScanCancellationToken = cancellationTokenSource.getToken();

        try {
            // A new scan is chained after the previous one, so it starts only once the old scan
            // has stopped and unregistered. A failure of the old scan is ignored. The first scan
            // starts at once, so a failed start is thrown to the caller; a chained one is logged.
            currentScan = currentScan == null
                    ? scanAsync(scanResultCallback, cancellationTokenSource.getToken())
                    : currentScan.catchOnUi((e) ->null).continueAsyncOnUi(ignore ->
                            scanAsync(scanResultCallback, cancellationTokenSource.getToken()))
                    .catchOnUi(e -> {
                        Log.e(TAG, "Error on scanning for bluetooth devices.", e);
                        return null;
                    });
            // no point waiting for this promise, it will run until the scan is cancelled.
            currentScan.conclude();
        } catch (Exception e) {
            // The start is undone so that a later call is not rejected with "already scanning".
            cancellationTokenSource.requestCancellation();
            currentScanCancellationToken = null;
            throw e;
        }

        return () -> {
            cancellationTokenSource.requestCancellation();
            // The token is compared so that closing an old registration after a newer scan has
            // started leaves the newer scan's token in place.
            if (currentScanCancellationToken == cancellationTokenSource.getToken()) {
                currentScanCancellationToken = null;
            }
        };
    }

    /**
     * Starts the implementation specific scanning, reporting results to the given {@link ScanResultCallback}.
     *
     * @param callback callback for the results
     */
    protected abstract void startScanInner(ScanResultCallback callback);

    /** Stops the scanning. */
    protected abstract void stopScanInner();
}
