/*
 * Wraps an AsyncBluetoothDevice built on Android GATT types so that calls reach the inner device
 * with info log lines around them. execAsync logs the start, then a failure that is rethrown, or
 * completion with an optionally formatted result. getGatt is passed through without logging.
 * Logging observers for connection state, characteristic and MTU events are attached on connect or
 * on the first subscription through a getter. cleanup detaches them on disconnect or on a failed
 * connect, and resets the shared registration fields to null.
 */
package net.dalsalix.mc.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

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

public class BleUtils
{
    private static final String LOG_TAG = BleUtils.class.getSimpleName();

    /**
     * Each call returns a separate wrapper with its own registrations around the given inner
     * device.
     */
    public static AsyncBluetoothDevice applyLogging(final AsyncBluetoothDevice inner)
    {
        return new AsyncBluetoothDevice()
        {
            // Registrations of this wrapper's logging observers, where null means not attached;
            // callers never receive them.
            private ObserverRegistration onConnectionStateChangedObserverRegistration = null;
            private ObserverRegistration onCharacteristicChangedObserverRegistration = null;
            private ObserverRegistration onMtuSizeChangedObserverRegistration = null;

            // Closes and nulls each set registration, so repeated calls are harmless and a later
            // connect or subscription attaches new ones.
            private void cleanup()
            {
                if (onConnectionStateChangedObserverRegistration != null)
                {
                    onConnectionStateChangedObserverRegistration.close();
                    onConnectionStateChangedObserverRegistration = null;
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

            // UUID plus the hex of the value the characteristic object holds when called; for a
            // read result this shows the bytes read.
            private String formatCharacteristic(BluetoothGattCharacteristic characteristic)
            {
                return characteristic.getUuid() +
                    ", " + CodecUtils.toHex(characteristic.getValue());
            }

            // Logs a start line with parameters after " Out: " when given, runs asyncOp via
            // Async.firstAsync, and logs either the failure before rethrowing it or completion
            // with the formatter's text after "In: ". Example: requestMtuAsync(247) logs 247 on
            // the start line and the granted size on the completion line.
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

            // Lines go to Log.i under this class's tag, prefixed with the interface name.
            private void log(String msg)
            {
                Log.i(LOG_TAG, "AsyncBluetoothDevice: " + msg);
            }

            // The logging observers are fixed instances, so a recreated registration attaches the
            // same observer again.
            private final Action1<Integer, RuntimeException> connectionStateChangedObserver = (s) ->
                log("connectionStateChanged: " + s);

            private final Action1<BluetoothGattCharacteristic, RuntimeException> characteristicChangedObserver = (s) ->
                log("characteristicChanged: " + formatCharacteristic(s));

            private final Action1<Integer, RuntimeException> mtuSizeChangedObserver = (s) ->
                log("mtuSizeChanged: " + s);

            // Observers are attached before forwarding, so events during the connect are logged,
            // and already-set fields prevent duplicates. The context is passed to the inner device
            // unchanged. On failure, the logged exception triggers cleanup and is rethrown.
            @Override
            public Promise<Void> connectAsync(Context context)
            {
                // Register observers.
                if (onConnectionStateChangedObserverRegistration == null)
                    onConnectionStateChangedObserverRegistration = inner.getOnConnectionStateChanged()
                        .addObserver(connectionStateChangedObserver);

                if (onCharacteristicChangedObserverRegistration == null)
                    onCharacteristicChangedObserverRegistration = inner.getOnCharacteristicChanged()
                        .addObserver(characteristicChangedObserver);

                if (onMtuSizeChangedObserverRegistration == null)
                    onMtuSizeChangedObserverRegistration = inner.getOnMtuSizeChangedChanged()
                        .addObserver(mtuSizeChangedObserver);

                // Forward connect call to inner device.
                return execAsync(
                    () -> inner.connectAsync(context),
                    "connectAsync",
                    null,
                    null)
                    .catchOnUi(ex -> {
                        cleanup();
                        throw ex;
                    });
            }

            // Observers are detached before forwarding, so state changes raised by the disconnect
            // itself are not logged here.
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

            // Returned directly, so calls made on the BluetoothGatt object bypass this wrapper's
            // logging.
            @Override
            public BluetoothGatt getGatt()
            {
                return inner.getGatt();
            }

            // Builds a new Observable on every call. Each subscription attaches the logging
            // observer if none is attached, then adds the caller's action to the inner stream. The
            // caller owns the returned registration, and closing it leaves the logging observer in
            // place.
            @Override
            public Observable<BluetoothGattCharacteristic> getOnCharacteristicChanged()
            {
                return (action) ->
                {
                    if (onCharacteristicChangedObserverRegistration == null)
                    {

                        onCharacteristicChangedObserverRegistration = inner.getOnCharacteristicChanged()
                            .addObserver(characteristicChangedObserver);
                    }

                    return inner.getOnCharacteristicChanged()
                        .addObserver(action);
                };
            }

            // Same pattern for connection state; each integer state is logged as is.
            @Override
            public Observable<Integer> getOnConnectionStateChanged()
            {
                return (action) ->
                {
                    if (onConnectionStateChangedObserverRegistration == null)
                    {

                        onConnectionStateChangedObserverRegistration = inner.getOnConnectionStateChanged()
                            .addObserver(connectionStateChangedObserver);
                    }

                    return inner.getOnConnectionStateChanged()
                        .addObserver(action);
                };
            }

            // Same pattern for MTU changes, attached through the inner getter of the same name.
            @Override
            public Observable<Integer> getOnMtuSizeChangedChanged()
            {
                return (action) ->
                {
                    if (onMtuSizeChangedObserverRegistration == null)
                    {

                        onMtuSizeChangedObserverRegistration = inner.getOnMtuSizeChangedChanged()
                            .addObserver(mtuSizeChangedObserver);
                    }

                    return inner.getOnMtuSizeChangedChanged()
                        .addObserver(action);
                };
            }

            // Only the result is formatted, as UUID and hex value, so the completion line shows
            // the bytes read.
            @Override
            public Promise<BluetoothGattCharacteristic> readCharacteristicAsync(BluetoothGattCharacteristic characteristic)
            {
                return execAsync(
                    () -> inner.readCharacteristicAsync(characteristic),
                    "readCharacteristicAsync",
                    null,
                    (c) -> formatCharacteristic(c)
                );
            }

            // Neither the descriptor nor the result is logged, only start, failure or completion.
            @Override
            public Promise<BluetoothGattDescriptor> readDescriptorAsync(BluetoothGattDescriptor descriptor)
            {
                return execAsync(
                    () -> inner.readDescriptorAsync(descriptor),
                    "readDescriptorAsync",
                    null,
                    null
                );
            }

            // The priority integer is logged on the start line; the Boolean result is not.
            @Override
            public Promise<Boolean> requestConnectionPriorityAsync(int connectionPriority)
            {
                return execAsync(
                    () -> inner.requestConnectionPriorityAsync(connectionPriority),
                    "requestConnectionPriorityAsync",
                    "" + connectionPriority,
                    null);
            }

            // The requested size is logged at start and the size the inner promise yields at
            // completion.
            @Override
            public Promise<Integer> requestMtuAsync(int mtu)
            {
                return execAsync(
                    () -> inner.requestMtuAsync(mtu),
                    "requestMtuAsync",
                    "" + mtu,
                    (Integer result) -> "" + result);
            }

            // Formatting happens before forwarding, so the logged hex is the value set for this
            // write.
            @Override
            public Promise<Void> writeCharacteristicAsync(BluetoothGattCharacteristic characteristic)
            {
                return execAsync(
                    () -> inner.writeCharacteristicAsync(characteristic),
                    "writeCharacteristicAsync",
                    formatCharacteristic(characteristic),
                    null);
            }

            // Only the operation name and outcome are logged, not the descriptor.
            @Override
            public Promise<Void> writeDescriptorAsync(BluetoothGattDescriptor descriptor)
            {
                return execAsync(
                    () -> inner.writeDescriptorAsync(descriptor),
                    "writeDescriptorAsync",
                    null,
                    null
                )
                    ;
            }
        };
    }
}
