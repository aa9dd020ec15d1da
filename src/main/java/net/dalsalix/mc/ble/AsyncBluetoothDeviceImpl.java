package net.dalsalix.mc.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncScheduler;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;
import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.Observable;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;

import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.ObserverSubject;

/**
 * Provides an asynchronous interface around the GATT-related parts
 * of a {@link BluetoothDevice}.
 */
public class AsyncBluetoothDeviceImpl implements AsyncBluetoothDevice {

    private static final String TAG = "AsyncBluetoothDeviceImpl";

    // Enables logging of GATT calls and callbacks.
    private static boolean DEBUG = false;

    /**
     * Read by create() and when connectGatt is called, so a change only affects devices created
     * and connections started afterwards. The flag is static and applies to every instance.
     */
    public static void enableDebugLogging(boolean enabled)
    {
        DEBUG = enabled;
    }

    /**
     * Specifies how long we're waiting for a disconnection to finish.
     */
    private static final int DISCONNECTION_TIMEOUT_MS = 10000;

    /**
     * Minimum time that has to pass after connecting before a disconnection
     * is executed.
     */
    private static final long DISCONNECT_MIN_DELAY_AFTER_CONNECT_MS = 1000;

    /**
     * Represents the scheduler that is used to synchronize all interaction with
     * the BLE adapter thread. This scheduler is defined when the BluetoothDevice
     * is being connected.
     */
    private AsyncScheduler scheduler;

    /**
     * Contains the device-specific Bluetooth implementation.
     */
    private final BluetoothDevice bleDevice;

    /**
     * Contains the global Bluetooth manager.
     */
    private final BluetoothManager bluetoothManager;
    private BluetoothGatt gatt;
    /**
     * Set from SystemClock.elapsedRealtime() right after connectGatt; disconnectAsync measures its
     * minimum delay against it.
     */
    private long connectTime;
    // -1 means that no connection state has been reported yet.
    private int lastState = -1;

    /* Pending calls, each wrapped in a PromiseSourceAccessor. */
    private final PromiseSourceAccessor<Void> connectionPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<Void> disconnectPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<Integer> requestMtuPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<Void> discoverServicesPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<BluetoothGattCharacteristic> readCharacteristicPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<Void> writeCharacteristicPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<BluetoothGattDescriptor> readDescriptorPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<Void> writeDescriptorPromiseSource = new PromiseSourceAccessor<>();

    /**
     * Contains references to all pending calls.
     */
    private final List<PromiseSourceAccessor<?>> allPendingCalls = Arrays.asList(connectionPromiseSource, disconnectPromiseSource, requestMtuPromiseSource, discoverServicesPromiseSource, readCharacteristicPromiseSource, writeCharacteristicPromiseSource, readDescriptorPromiseSource, writeDescriptorPromiseSource);

    /**
     * Contains references to all event source observer subjects.
     */
    private final ObserverSubject<BluetoothGattCharacteristic> characteristicChangedObserverSubject = new ObserverSubject<>();
    private final ObserverSubject<Integer> connectionStateChangedObserverSubject = new ObserverSubject<>();
    private final  ObserverSubject<Integer> mtuSizeChangedObserverSubject = new ObserverSubject<>();

    public AsyncBluetoothDeviceImpl(BluetoothManager bluetoothManager, BluetoothDevice bleDevice) {
        this.bluetoothManager = bluetoothManager;
        this.bleDevice = bleDevice;
        // Replaced by the caller's current scheduler on every connection attempt, so GATT
        // callbacks are posted to whichever scheduler connected last.
        scheduler = AsyncSchedulers.current();
    }

    /**
     * Clears all pending calls.
     * @param reason Specifies the reason for clearing all pending calls. Will be used in exception message.
     */
    private void clearAllPendingCalls(String reason) {
        // Each slot is emptied before its promise fails, so code reacting to the failure finds the
        // slot already free.
        for (PromiseSourceAccessor<?> ps:allPendingCalls) {
            PromiseSource<?> src = ps.get();
            if (src != null) {
                ps.clear();
                src.trySetException(new ConnectionLostException("Cancelled by different operation (" + reason + ")."));
            }
        }
    }

    /**
     * Contains core functionality to connect BLE device.
     */
    private Promise<Void> connectAsyncInner(Context context) {

        Promise<Void> result;
        PromiseSource<Void> pendingConnectionPromiseSource = connectionPromiseSource.get();

        // A new GATT client is created only when there is none and no connection is pending.
        // Otherwise the call fails with an IllegalStateException naming which of the two cases
        // applies.
        if (gatt == null && pendingConnectionPromiseSource == null) {

            // Leftover sources are dropped from their slots without being completed.
            for (PromiseSourceAccessor<?> ps:allPendingCalls) {
                if (ps.get() != null) {
                    Log.w(TAG, "Unexpected pending call when connecting.");
                    ps.clear();
                }
            }

            // This is the system-wide connection state of the device, not the state of this
            // instance. connectGatt is still called below, but the returned promise is already
            // complete.
            if (this.getCurrentDeviceState() == BluetoothProfile.STATE_CONNECTED) {

                // No connection callback is awaited if the device is already connected.
                Log.i(TAG, "Connecting to a BLE device that seems to be already connected.");
                lastState = BluetoothProfile.STATE_CONNECTED;
                result = Async.PromiseFromResult(null);

            } else {

                pendingConnectionPromiseSource = new PromiseSource<>();
                connectionPromiseSource.set(pendingConnectionPromiseSource);
                result = pendingConnectionPromiseSource.getPromise();
            }

            // All later GATT callbacks are posted to this scheduler.
            scheduler = AsyncSchedulers.current();

            try {
                if (DEBUG) Log.d(TAG, "bleDevice.connectGatt");
                // autoConnect is false, so this is a direct connection attempt. With DEBUG set,
                // the callback is wrapped for logging.
                this.gatt = bleDevice.connectGatt(context, false, DEBUG ? new LoggingBluetoothGattCallback(TAG, bluetoothGattCallback) : bluetoothGattCallback);
                this.connectTime = SystemClock.elapsedRealtime();
            } catch (Exception ex) {
                // No connection callback follows, so the slot is freed for the next attempt.
                connectionPromiseSource.clear();
                return Async.PromiseFromException(ex);
            }

        } else {

            result = Async.PromiseFromException(pendingConnectionPromiseSource == null
                    ? new IllegalStateException("Already connected.")
                    : new IllegalStateException("Connection pending."));
        }

        return result;
    }

    /**
     * Create AsyncBluetoothDevice instance.
     */
    public static  AsyncBluetoothDevice create(
        BluetoothManager bluetoothManager,
        BluetoothDevice bleDevice) {
        AsyncBluetoothDevice result = new AsyncBluetoothDeviceImpl(bluetoothManager, bleDevice);
        // With DEBUG set, the caller receives a logging wrapper around the instance.
        return DEBUG ? BleUtils.applyLogging(result) : result;
    }

    @Override
    public Promise<Void> connectAsync(Context context) {

        PromiseSource<Void> pendingDisconnectionPromiseSource = disconnectPromiseSource.get();

        Promise<Void> predPromise;

        if (pendingDisconnectionPromiseSource != null) {

            // *** Device seems to be in process of disconnecting. ***

            // Wait for the disconnection to finish, irrespective of errors.
            predPromise = pendingDisconnectionPromiseSource.getPromise()
                    .catchOnUi(ex -> null);

        } else {
            predPromise = Async.first();
        }

        // connectAsyncInner runs only after any pending disconnection has ended. A failed or
        // timed-out disconnection does not stop the new attempt.
        return predPromise
                .continueAsyncOnUi(x -> connectAsyncInner(context));
    }

    @Override
    public Promise<Void> disconnectAsync() {

        // Cancel all calls. If anybody was still waiting, return a ConnectionLostException.
        this.clearAllPendingCalls("user disconnects");

        // The closures below use this local instance. They close the client that existed when
        // disconnecting started, even if this.gatt changes in the meantime.
        BluetoothGatt gatt = this.gatt;
        if (gatt == null)
        {
            // Without a GATT client there is nothing to disconnect, and the call completes at
            // once.
            return Async.first();
        }

        // When a non-disconnected state has been reported, a STATE_DISCONNECTED callback is
        // expected and awaited. If no state was reported yet, or the last one was disconnected,
        // the client is instead disconnected and closed directly once the minimum delay has
        // passed.
        if (this.lastState != BluetoothProfile.STATE_DISCONNECTED && this.lastState != -1)
        {
            // Wait for the disconnected state to be reported, but not longer than the timeout.
            PromiseSource<Void> disconnectSource = new PromiseSource<>();
            // The timeout races with the STATE_DISCONNECTED callback. trySetException has no
            // effect if the callback already completed the source, so the warning is logged only
            // when the timeout wins.
            Async.delayAsync(DISCONNECTION_TIMEOUT_MS)
                    .continueOnUi( p -> {

                        if (disconnectSource.trySetException(new CancellationException("disconnection timeout"))) {

                            Log.w(TAG, "disconnection attempt timed out after " + DISCONNECTION_TIMEOUT_MS + " ms.");
                        }

                        return null;
                    })
                    .conclude();

            // Registered before gatt.disconnect() so the state callback finds the source. While it
            // is set, connectAsync waits and isReady is false.
            disconnectPromiseSource.set(disconnectSource);

            if (DEBUG) Log.d(TAG, "gatt.disconnect()");

            try {
                gatt.disconnect();
            } catch (Exception ex) {
                disconnectSource.trySetException(ex);
            }

            // The client is closed and released whether the disconnection completed, failed or
            // timed out.
            return disconnectSource.getPromise()
                    .finallyOnUi(() -> {
                        if (DEBUG) Log.d(TAG, "gatt.close()");
                        gatt.close();
                        this.gatt = null;
                    });
        }

        // Wait until the minimum delay after connecting has passed.
        long elapsed = (SystemClock.elapsedRealtime() - this.connectTime);
        // Remaining wait in milliseconds. For example, 300 ms after connecting the wait is 1000 -
        // 300 = 700 ms. At 1000 ms or later the value is zero or negative and no delay is applied.
        long remainingDelayMs = DISCONNECT_MIN_DELAY_AFTER_CONNECT_MS - elapsed;

        return Async.firstAsync( () -> remainingDelayMs > 0
                        ? Async.delayAsync(remainingDelayMs)
                        : Async.first())
                .continueOnUi( x -> {

                    // The finally block closes and releases the client even when disconnect()
                    // throws.
                    try {

                        if (DEBUG) Log.d(TAG, "gatt.disconnect()");
                        gatt.disconnect();
                    } finally {
                        // Close the GATT client right after disconnecting.
                        if (DEBUG) Log.d(TAG, "gatt.close()");
                        gatt.close();
                        this.gatt = null;
                    }

                    return null;
                })
                ;
    }

    @Override
    public Promise<Void> discoverServicesAsync() {
        return this.executeRegularOperationAsync(gatt -> gatt.discoverServices(), discoverServicesPromiseSource);
    }

    /**
     * Asynchronously executes an operation (through func). The {@link BluetoothGatt} instance
     * is passed to the function. The function is expected to return a value indicating
     * whether the operation could be started successfully. If this fails, this method
     * will immediately fail.
     *
     * If however the method returns true, it will assume it worked, and it will listen
     * for the result to be returned by the {@link BluetoothGattCallback}.
     *
     * @param func Function that will be used to call into {@link BluetoothGatt}. The return
     *             value indicates if the operation could be started successfully.
     * @param expectedResultSourceAccessor Accessor to a promise source that can be used
     *                                     to store the result to.
     * @param <T> Specifies the result type we're expecting to be returned through
     *           the promise source.
     * @return A promise that completes with the result delivered by the callback.
     */
    private <T> Promise<T> executeRegularOperationAsync( Func1<BluetoothGatt, Boolean, RuntimeException> func, PromiseSourceAccessor<T> expectedResultSourceAccessor) {
        if (!this.isReady()) {
            return Async.PromiseFromException(new IOException("not connected"));
        }

        final PromiseSource<T> promiseSource;

        // At most one call of each operation kind can be pending. A second call of the same kind
        // fails until the first completes, while calls of different kinds are not blocked here.
        if (expectedResultSourceAccessor.get() == null) {
            promiseSource = new PromiseSource<>();
            expectedResultSourceAccessor.set(promiseSource);
        } else {

            return Async.PromiseFromException(new IllegalStateException("another call is pending"));
        }

        boolean result;

        try {
            // A true return only means the request was accepted; the result arrives through the
            // matching callback.
            result = func.invoke(this.gatt);

        } catch (Exception ex) {
            expectedResultSourceAccessor.clear();
            return Async.PromiseFromException(ex);
        }

        if (result) {
            return promiseSource.getPromise();
        }

        // The operation couldn't be started: clear the promise source, unless it has
        // already been replaced in the meantime.
        if (expectedResultSourceAccessor.get() == promiseSource) {
            expectedResultSourceAccessor.clear();
        }

        return Async.PromiseFromException(new Exception("Couldn't start operation."));
    }

    private int getCurrentDeviceState() {
        // Queries the system-wide GATT connection state of the device, independent of this
        // instance's client.
        return this.bluetoothManager.getConnectionState(this.bleDevice, BluetoothGatt.GATT);
    }

    /**
     * Returns the current GATT client, or null if there is none.
     */
    @Override
    public BluetoothGatt getGatt() {
        return this.gatt;
    }

    @Override
    public Observable<BluetoothGattCharacteristic> getOnCharacteristicChanged()
    {
        return characteristicChangedObserverSubject.getObservable();
    }

    @Override
    public Observable<Integer> getOnConnectionStateChanged() {
        return connectionStateChangedObserverSubject.getObservable();
    }

    @Override
    public Observable<Integer> getOnMtuSizeChangedChanged() {
        return mtuSizeChangedObserverSubject.getObservable();
    }

    /**
     * Returns true if the device is connected and no connection or disconnection is pending.
     */
    private boolean isReady()
    {
        // lastState is set by onConnectionStateChange, and on connecting to a device that is
        // already connected.
        return this.gatt != null
                && this.lastState == BluetoothProfile.STATE_CONNECTED
                && this.connectionPromiseSource.get() == null
                && this.disconnectPromiseSource.get() == null;
    }

    @Override
    public Promise<BluetoothGattCharacteristic> readCharacteristicAsync(BluetoothGattCharacteristic characteristic) {
        return this.executeRegularOperationAsync(gatt -> gatt.readCharacteristic(characteristic), readCharacteristicPromiseSource);
    }

    @Override
    public Promise<BluetoothGattDescriptor> readDescriptorAsync(BluetoothGattDescriptor descriptor) {
        return this.executeRegularOperationAsync(gatt -> gatt.readDescriptor(descriptor), readDescriptorPromiseSource);
    }

    @Override
    public Promise<Boolean> requestConnectionPriorityAsync(int connectionPriority) {
        if (!this.isReady()) {
            return Async.PromiseFromException(new IOException("not connected"));
        }

        try {
            // synchronous call, no return value in callback.
            return Async.PromiseFromResult(this.gatt.requestConnectionPriority(connectionPriority));
        } catch (Exception ex) {
            return Async.PromiseFromException(ex);
        }
    }

    /**
     * Requests the given MTU. On devices without MTU negotiation, the default ATT MTU of 23 is returned.
     *
     * @param value MTU value.
     * @return A promise that completes with the negotiated MTU.
     */
    @Override
    public Promise<Integer> requestMtuAsync(int value) {
        Promise<Integer> result;

        // BluetoothGatt.requestMtu exists from API 21 on. Older versions report 23 without
        // contacting the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = this.executeRegularOperationAsync(gatt -> gatt.requestMtu(value), this.requestMtuPromiseSource);
        } else {
            result = Async.PromiseFromResult(23);
        }

        return result;
    }

    @Override
    public Promise<Void> writeCharacteristicAsync(BluetoothGattCharacteristic characteristic) {
        return this.executeRegularOperationAsync(gatt -> gatt.writeCharacteristic(characteristic), writeCharacteristicPromiseSource);
    }

    @Override
    public Promise<Void> writeDescriptorAsync(BluetoothGattDescriptor descriptor) {
        return this.executeRegularOperationAsync(gatt -> gatt.writeDescriptor(descriptor), writeDescriptorPromiseSource);
    }

    /**
     * Handles the result/status of a call into the {@link BluetoothGattCallback}.
     */
    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        /**
         * Schedules call to default implementation for all async calls.
         */
        private <T> void handleRegularCallback(final BluetoothGatt gatt, final int status, final T resultObject, final PromiseSourceAccessor<T> promiseSourceAccessor) {
            // Posting moves the handling of pending calls from the callback thread onto the
            // scheduler.
            scheduler.post(() -> handleRegularCallbackInt(gatt, status, resultObject, promiseSourceAccessor));
        }

        /**
         * Default implementation for the most asynchronous calls.
         */
        private <T> void handleRegularCallbackInt(final BluetoothGatt gatt, final int status, final T resultObject, final PromiseSourceAccessor<T> promiseSourceAccessor) {

            final PromiseSource<T> promiseSource;

            // Callbacks from a previous GATT client are ignored so they cannot complete calls made
            // on the current one.
            if (AsyncBluetoothDeviceImpl.this.gatt != gatt)
            {
                Log.w(TAG, "GATT impl. changed in regular callback.");
                return;
            }
            else 
            {
                // The slot is emptied before completion, so a continuation can start a new call of
                // the same kind.
                promiseSource = promiseSourceAccessor.get();
                promiseSourceAccessor.clear();
            }

            if (promiseSource == null) {
                Log.e(TAG, "Unexpected callback.");
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                promiseSource.trySetResult(resultObject);
            } else {
                // The GATT status code is not carried into the exception.
                promiseSource.trySetException(new Exception("Operation failed."));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            // Copy the characteristic before handing it over to the scheduler.
            final BluetoothGattCharacteristic characteristicCopy = new BluetoothGattCharacteristic(characteristic.getUuid(), characteristic.getProperties(), characteristic.getPermissions());
            characteristicCopy.setValue(characteristic.getValue());
            characteristicCopy.setWriteType(characteristic.getWriteType());

            // Only notify observers while connected.
            if (AsyncBluetoothDeviceImpl.this.isReady()) {
                // Observers run later on the scheduler and receive the copy, not the platform's
                // characteristic object.
                scheduler.post(() -> characteristicChangedObserverSubject.invoke(characteristicCopy));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            // The read result is the platform's characteristic object itself, not a copy.
            this.handleRegularCallback(gatt, status, characteristic, readCharacteristicPromiseSource);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            this.handleRegularCallback(gatt, status, null, writeCharacteristicPromiseSource);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            scheduler.post(() -> {
                // lastState is updated even for a stale GATT client, before the check below.
                lastState = newState;

                PromiseSource<Void> ps;

                if (AsyncBluetoothDeviceImpl.this.gatt != gatt)
                {
                    // A state change arriving after the client was released fails every pending
                    // call.
                    if (AsyncBluetoothDeviceImpl.this.gatt == null) {
                        Log.i(TAG, "received onConnectionStateChange(newState:" + newState + ") while disconnected.");

                        clearAllPendingCalls("illegal state - not conencted");

                    } else {

                        Log.w(TAG, "GATT impl. changed.");
                    }

                    return;
                }

                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:

                        ps = connectionPromiseSource.get();
                        connectionPromiseSource.clear();
                        if (ps != null) {
                            ps.setResult(null);
                        }

                        break;

                    case BluetoothProfile.STATE_DISCONNECTED:

                        // Disconnection complete.

                        ps = disconnectPromiseSource.get();
                        // The disconnect source is taken out first so clearAllPendingCalls fails
                        // only the other calls, and the disconnection itself completes
                        // successfully.
                        disconnectPromiseSource.clear();
                        clearAllPendingCalls("new state disconnected");
                        if (ps != null)
                        {
                            ps.trySetResult(null);
                        }

                        break;

                    case BluetoothProfile.STATE_DISCONNECTING:

                        // Cancel all other pending calls but keep waiting for the disconnection.
                        ps = disconnectPromiseSource.get();
                        // Taken out and put back so the disconnect source survives
                        // clearAllPendingCalls and keeps waiting for STATE_DISCONNECTED.
                        disconnectPromiseSource.clear();
                        clearAllPendingCalls("new state disconnecting");
                        disconnectPromiseSource.set(ps);
                        break;
                }

                // Observers are notified after the pending calls have been updated, and only for
                // the current client. States such as STATE_CONNECTING change no promise.
                connectionStateChangedObserverSubject.invoke(newState);
            });
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);

            this.handleRegularCallback(gatt, status, descriptor, readDescriptorPromiseSource);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            this.handleRegularCallback(gatt, status, null, writeDescriptorPromiseSource);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

            // Completes a pending requestMtuAsync call. The observers below are notified of any
            // MTU change while ready, whether it was requested or not.
            this.handleRegularCallback(gatt, status, mtu, requestMtuPromiseSource);

            if (AsyncBluetoothDeviceImpl.this.isReady()) {
                scheduler.post(() -> mtuSizeChangedObserverSubject.invoke(mtu));
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            this.handleRegularCallback(gatt, status, null, discoverServicesPromiseSource);
        }
    };

    /**
     * Holds the promise source of a pending call.
     *
     * @param <T> Result type that may be be stored.
     */
    private static class PromiseSourceAccessor<T> {
        /**
         * There is no synchronization. Each accessor holds at most one source, and an empty slot
         * (null) means no call of that kind is pending.
         */
        public void clear() {
            this.promiseSource = null;
        }

        public PromiseSource<T> get() {
            return this.promiseSource;
        }

        public void set(PromiseSource<T> source) {
            this.promiseSource = source;
        }

        private PromiseSource<T> promiseSource;
    }
}
