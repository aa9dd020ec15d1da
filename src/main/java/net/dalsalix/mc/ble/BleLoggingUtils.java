/*
 * Wraps a GenericAsyncBluetoothDevice in a decorator that forwards each call to the inner device
 * and writes info log lines around it. Promise-returning operations go through execAsync, and
 * getService goes through execSync. Both log a start line, then either a failure line with the
 * exception rethrown or a completion line with an optionally formatted result. Logging observers
 * for the inner device's three event streams are attached on connect or on the first outside
 * subscription, and cleanup detaches them on disconnect or on a failed connect. The three
 * registration fields are shared by those paths; each is assigned only while null, and cleanup
 * resets it to null.
 */
package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Action1;
import com.zallevo.mobile.utils.Func;
import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.ObserverRegistration;

import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.utils.Log;

public class BleLoggingUtils
{
    private static final String TAG = BleLoggingUtils.class.getSimpleName();

    /**
     * Each call builds a separate wrapper around the given inner device, with its own registration
     * fields and logging observers.
     */
    public static GenericAsyncBluetoothDevice applyLogging(final GenericAsyncBluetoothDevice inner)
    {
        return new GenericAsyncBluetoothDevice()
        {
            // Registrations of this wrapper's logging observers on the inner device, where null
            // means not attached. They are never handed to callers.
            private ObserverRegistration onConnectionLostObserverRegistration = null;
            private ObserverRegistration onCharacteristicChangedObserverRegistration = null;
            private ObserverRegistration onMtuSizeChangedObserverRegistration = null;

            // Closes and nulls each attached registration, so a second call, or a call before
            // anything is attached, does nothing. A later connect or subscription then attaches
            // fresh observers.
            private void cleanup()
            {
                if (onConnectionLostObserverRegistration != null)
                {
                    onConnectionLostObserverRegistration.close();
                    onConnectionLostObserverRegistration = null;
                }

                if (onCharacteristicChangedObserverRegistration != null)
                {
                    onCharacteristicChangedObserverRegistration.close();
                    onCharacteristicChangedObserverRegistration = null;
                }

                if (onMtuSizeChangedObserverRegistration != null)
                {
                    onMtuSizeChangedObserverRegistration.close();
                    onMtuSizeChangedObserverRegistration = null;
                }
            }

            // Runs asyncOp through Async.firstAsync with logging around it. A non-null parameters
            // string is appended after " Out: " on the start line, and a non-null resultFormatter
            // turns the result into text after "In: " on the completion line. A failure is logged
            // and rethrown, so the caller's promise still fails; on success the result is returned
            // unchanged.
            private <TOut> Promise<TOut> execAsync(
                Func<Promise<TOut>, RuntimeException> asyncOp,
                String asyncOpName,
                String parameters,
                Func1<TOut, String, RuntimeException> resultFormatter)
            {
                String opInStr = parameters != null
                    ? (" Out: " + parameters)
                    : "";
                log(asyncOpName + " start" + opInStr);

                // The catch sits before the completion step, so it logs failures of asyncOp; an
                // exception thrown later by resultFormatter is not logged as a failure here.
                return
                    Async.firstAsync(asyncOp)
                        .catchOnUi((AsyncException ex) -> {
                            log(asyncOpName + " failed. " + ex);
                            throw ex;
                        })
                        .continueOnUi(result -> {
                            String opOutStr = resultFormatter != null
                                ? ("In: " + resultFormatter.invoke(result))
                                : "";
                            log(asyncOpName + " completed" + opOutStr);
                            return result;
                        });
            }

            // Same logging as execAsync, but op runs on the calling thread. Any exception is
            // logged and rethrown as is; otherwise completion is logged and the result returned.
            // Example: getService logs "getService start", calls the inner device, then logs
            // "getService completed".
            private <TOut> TOut execSync(
                Func<TOut, RuntimeException> op,
                String opName,
                String parameters,
                Func1<TOut, String, RuntimeException> resultFormatter)
            {
                String opInStr = parameters != null
                    ? (" Out: " + parameters)
                    : "";
                log(opName + " start" + opInStr);

                TOut result = null;
                try
                {
                    result = op.invoke();
                }
                catch (Exception e)
                {
                    log(opName + " failed. " + e);
                    throw e;
                }

                String opOutStr = resultFormatter != null
                    ? ("In: " + resultFormatter.invoke(result))
                    : "";
                log(opName + " completed" + opOutStr);
                return result;
            }

            // Renders the UUID, a comma and the current value as hex via CodecUtils. The value is
            // read at call time.
            private String formatCharacteristic(GenericBluetoothGattCharacteristic characteristic)
            {
                return characteristic.getUuid() +
                    ", " + CodecUtils.toHex(characteristic.getValue());
            }

            // Every line goes to Log.i under this class's tag with the interface name as prefix.
            private void log(String msg)
            {
                Log.i(TAG, "GenericAsyncBluetoothDevice: " + msg);
            }

            // The logging observers live in final fields, so the same instances are attached
            // whenever a registration is recreated.
            private final Action1<Void, RuntimeException> connectionLostObserver = (v) ->
                log("onConnectionLost");

            private final Action1<GenericBluetoothGattCharacteristic, RuntimeException> characteristicChangedObserver = (c) ->
                log("onCharacteristicChanged: " + formatCharacteristic(c));

            private final Action1<Integer, RuntimeException> mtuSizeChangedObserver = (i) ->
                log("onMtuSizeChanged: " + i);

            // Attaches the logging observers before forwarding, so events raised while the inner
            // connect runs are logged; fields already set are left alone, so a repeated connect
            // adds no second copy. If connecting fails, execAsync logs the failure first, then
            // cleanup detaches the observers and the exception is rethrown.
            @Override
            public Promise<Void> connectAsync()
            {
                // Register observers.
                if (onConnectionLostObserverRegistration == null)
                    onConnectionLostObserverRegistration = inner.getOnConnectionLost()
                        .addObserver(connectionLostObserver);

                if (onCharacteristicChangedObserverRegistration == null)
                    onCharacteristicChangedObserverRegistration = inner.getOnCharacteristicChanged()
                        .addObserver(characteristicChangedObserver);

                if (onMtuSizeChangedObserverRegistration == null)
                    onMtuSizeChangedObserverRegistration = inner.getOnMtuSizeChanged()
                        .addObserver(mtuSizeChangedObserver);

                // Forward connect call to inner device.
                return execAsync(
                    inner::connectAsync,
                    "connectAsync",
                    null,
                    null)
                    .catchOnUi(ex -> {
                        cleanup();
                        throw ex;
                    });
            }

            // Detaches the logging observers before forwarding, so events the inner device raises
            // during or after the disconnect, such as a connection loss, are not logged by this
            // wrapper.
            @Override
            public Promise<Void> disconnectAsync()
            {
                cleanup();

                return execAsync(
                    inner::disconnectAsync,
                    "disconnectAsync",
                    null,
                    null);
            }

            @Override
            public Promise<Void> discoverServicesAsync()
            {
                return execAsync(
                    inner::discoverServicesAsync,
                    "discoverServicesAsync",
                    null,
                    null);
            }

            // Only the operation name is logged; the characteristic is not passed as a parameter
            // string.
            @Override
            public Promise<Void> enableCharacteristicNotificationAsync(GenericBluetoothGattCharacteristic characteristic)
            {
                return execAsync(
                    () -> inner.enableCharacteristicNotificationAsync(characteristic),
                    "enableCharacteristicNotificationAsync",
                    null,
                    null);
            }

            // On each subscription, attaches the logging observer if it is not yet attached, then
            // adds the caller's action directly to the inner stream. The registration returned to
            // the caller removes only that action; the logging observer stays until cleanup.
            private final Observable<GenericBluetoothGattCharacteristic> onCharacteristicChangedObservable = (action) ->
            {
                if (onCharacteristicChangedObserverRegistration == null)
                {

                    onCharacteristicChangedObserverRegistration = inner.getOnCharacteristicChanged()
                        .addObserver(characteristicChangedObserver);
                }

                return inner.getOnCharacteristicChanged()
                    .addObserver(action);
            };

            @Override
            public Observable<GenericBluetoothGattCharacteristic> getOnCharacteristicChanged()
            {
                return onCharacteristicChangedObservable;
            }

            // Same pattern for connection-loss events.
            private final Observable<Void> onConnectionLostObservable = (action) ->
            {
                if (onConnectionLostObserverRegistration == null)
                {

                    onConnectionLostObserverRegistration = inner.getOnConnectionLost()
                        .addObserver(connectionLostObserver);
                }

                return inner.getOnConnectionLost()
                    .addObserver(action);
            };

            @Override
            public Observable<Void> getOnConnectionLost()
            {
                return onConnectionLostObservable;
            }

            // Same pattern for MTU changes; the new size is logged as a plain integer.
            private final Observable<Integer> onMtuSizeChangedObservable = (action) ->
            {
                if (onMtuSizeChangedObserverRegistration == null)
                {

                    onMtuSizeChangedObserverRegistration = inner.getOnMtuSizeChanged()
                        .addObserver(mtuSizeChangedObserver);
                }

                return inner.getOnMtuSizeChanged()
                    .addObserver(action);
            };

            @Override
            public Observable<Integer> getOnMtuSizeChanged()
            {
                return onMtuSizeChangedObservable;
            }

            // execSync is used here because getService returns directly rather than as a promise.
            @Override
            public GenericBluetoothGattService getService(String uuid)
            {
                return execSync(
                    () -> inner.getService(uuid),
                    "getService",
                    null,
                    null
                );
            }

            @Override
            public Promise<Void> requestConnectionPriorityAsync(GenericAsyncBluetoothDevice.ConnectionPriority priority)
            {
                // The priority is logged through its string form on the start line; the Void
                // result is not formatted.
                return execAsync(
                    () -> inner.requestConnectionPriorityAsync(priority),
                    "requestConnectionPriorityAsync",
                    "" + priority,
                    null);
            }

            @Override
            public Promise<Integer> requestMtuAsync(int mtu)
            {
                // Both sides are logged. For example, a request of 247 shows 247 on the start
                // line, and the size the promise yields, say 185, on the completion line.
                return execAsync(
                    () -> inner.requestMtuAsync(mtu),
                    "requestMtuAsync",
                    "" + mtu,
                    (Integer result) -> "" + result);
            }

            @Override
            public Promise<Void> writeCharacteristicAsync(GenericBluetoothGattCharacteristic characteristic)
            {
                // The characteristic is formatted before the write is forwarded, so the logged hex
                // is the value set on it for this write.
                return execAsync(
                    () -> inner.writeCharacteristicAsync(characteristic),
                    "writeCharacteristicAsync",
                    formatCharacteristic(characteristic),
                    null);
            }
        };
    }
}
