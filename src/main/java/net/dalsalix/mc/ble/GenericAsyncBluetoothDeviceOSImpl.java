/*
 * Wraps an Android-level asynchronous BLE device behind the generic device interface, forwarding
 * most calls to the inner device and translating between Android GATT types and the generic
 * service and characteristic types. Characteristics leave this class as
 * GenericBluetoothGattCharacteristicOSImpl wrappers, and methods that take a generic
 * characteristic cast it back to reach the Android object, so only characteristics produced here
 * can be passed in. The two observables are built once in the constructor as filtered or mapped
 * views of the inner device's events.
 */
package net.dalsalix.mc.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Observable;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.ObservableAdapter;

public class GenericAsyncBluetoothDeviceOSImpl implements GenericAsyncBluetoothDevice {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final AsyncBluetoothDevice inner;

    private final Observable<GenericBluetoothGattCharacteristic> onCharacteristicChanged;

    private final Observable<Void> onConnectionLost;

    private final Context context;

    public GenericAsyncBluetoothDeviceOSImpl(Context context, AsyncBluetoothDevice inner) {

        this.context  = context;
        this.inner = inner;

        // Connection state changes become connection-lost events: STATE_CONNECTED yields null,
        // which drops the event, and any other state yields an empty Holder, so a change to
        // STATE_DISCONNECTED fires one event with no value.
        this.onConnectionLost = new ObservableAdapter<>(
                inner.getOnConnectionStateChanged(),
                (s) -> {
                    if (s == BluetoothProfile.STATE_CONNECTED) {
                        return null;
                    }
                    return new Holder<>();
                }
        );

        // Each raw notification is wrapped in a new generic wrapper, so observers get a fresh
        // wrapper object per event around the Android characteristic.
        this.onCharacteristicChanged = new ObservableAdapter<>(
                inner.getOnCharacteristicChanged(),
                (b) -> new Holder<>(new GenericBluetoothGattCharacteristicOSImpl(b))
        );
    }

    /**
     * Maps the three generic priorities to Android's connection priority constants; any other
     * value throws UnsupportedOperationException, and a null priority fails in the switch with
     * NullPointerException.
     */
    private int translateConnectionPriority(ConnectionPriority priority) {
        switch (priority) {
            case High:
                return BluetoothGatt.CONNECTION_PRIORITY_HIGH;
            case Medium:
                return BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
            case Low:
                return BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER;
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public Promise<Void> connectAsync() {
        return inner.connectAsync(context);
    }

    @Override
    public Promise<Void> disconnectAsync() {
        return inner.disconnectAsync();
    }

    @Override
    public Promise<Void> discoverServicesAsync() {
        return inner.discoverServicesAsync();
    }

    @Override
    public Promise<Void> enableCharacteristicNotificationAsync(GenericBluetoothGattCharacteristic characteristic) {
        // Everything sits in the try so that a failed cast, a missing descriptor or an exception
        // from the GATT calls becomes a failed promise instead of an exception at the caller.
        try {
            BluetoothGattCharacteristic innerChar = ((GenericBluetoothGattCharacteristicOSImpl) characteristic).getInner();

            // The client characteristic configuration descriptor. Without one, setValue throws
            // here, and the catch below turns that into a failed promise.
            BluetoothGattDescriptor descriptor = innerChar.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION);

            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

            // Enabling notification locally lets Android deliver the characteristic's changes,
            // while writing the descriptor tells the remote device to send them; the descriptor
            // value must be set before the write below.
            inner.getGatt().setCharacteristicNotification(innerChar, true);

            return inner.writeDescriptorAsync(descriptor);
        }
        catch (Exception ex) {
            return Async.PromiseFromException(ex);
        }
    }

    @Override
    public Observable<GenericBluetoothGattCharacteristic> getOnCharacteristicChanged() {
        return onCharacteristicChanged;
    }

    @Override
    public Observable<Void> getOnConnectionLost() {
        return onConnectionLost;
    }

    @Override
    public Observable<Integer> getOnMtuSizeChanged() {
        return inner.getOnMtuSizeChangedChanged();
    }
    @Override
    public GenericBluetoothGattService getService(String serviceUUID) {
        // Returns null when the discovered services lack this UUID, so discovery must have run
        // first; a malformed UUID string throws IllegalArgumentException from UUID.fromString
        // instead.
        BluetoothGattService service = inner.getGatt().getService(UUID.fromString(serviceUUID));

        if (service == null) {
            return null;
        }

        return new GenericBluetoothGattService() {
            @Override
            public Promise<GenericBluetoothGattCharacteristic> getCharacteristicAsync(String uuid) {

                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));

                if (characteristic == null) {
                    return Async.PromiseFromResult(null);
                }

                return Async.PromiseFromResult(new GenericBluetoothGattCharacteristicOSImpl((characteristic)));
            }

            @Override
            public Promise<Map<String, GenericBluetoothGattCharacteristic>> getCharacteristicsAsync(String[] uuids) {

                // Lookups run one after another, each chained onto the previous promise starting
                // from an already resolved one, so an empty array yields an empty map. Missing
                // characteristics are left out rather than failing, and each entry is keyed by the
                // exact string passed in.
                Promise<Void> promise = Async.PromiseFromResult(null);

                Map<String, GenericBluetoothGattCharacteristic> retVal = new HashMap<>();

                for (String uuid : uuids) {
                    promise = promise.continueAsyncOnUi(
                            (v) -> getCharacteristicAsync(uuid)
                                    .continueOnUi(
                                        (c) -> {
                                            if (c != null) {
                                                retVal.put(uuid, c);
                                            }
                                            return null;
                                        }
                                    )
                    );
                }

                return promise.continueOnUi(
                    (v) -> retVal
                );
            }
        };
    }

    @Override
    public Promise<Void> requestConnectionPriorityAsync(ConnectionPriority connectionPriority) {
        // Connection priority requests need API level 21, and older levels make no request.
        // Translating inside Async.first turns an unsupported priority into a failed promise;
        // asVoid drops the inner result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Async.first(
                    () -> translateConnectionPriority(connectionPriority)
            ).continueAsyncOnUi(
                    (i) -> inner.requestConnectionPriorityAsync(i)
            ).asVoid();
        }
        return Async.first();
    }

    @Override
    public Promise<Integer> requestMtuAsync(int mtu) {
        return inner.requestMtuAsync(mtu);
    }

    @Override
    public Promise<Void> writeCharacteristicAsync(GenericBluetoothGattCharacteristic characteristic) {
        // The cast is outside any try, so a characteristic not created by this class throws
        // ClassCastException here rather than failing the promise.
        return inner.writeCharacteristicAsync(
                ((GenericBluetoothGattCharacteristicOSImpl) characteristic).getInner()
        );
    }
}
