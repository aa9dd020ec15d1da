/*
 * Presents a BLE device as a frame-based I/O connection using one characteristic for sending and
 * another for receiving. connectAsync runs a fixed chain of connect, MTU request, service
 * discovery, lookup of the service and both characteristics, and enabling notifications on the
 * receiving one, and only then marks the connection usable. transmitAsync writes to the sending
 * characteristic, notifications on the receiving characteristic arrive as data, and the negotiated
 * MTU sets the maximum frame size.
 */
package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.io.IOException;

import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.ObservableAdapter;

/*
    Step 1: TkBleIoConnectionAdapter maintains a BLE connection via GenericAsyncBluetoothDevice.
 */
public class TkBleIoConnectionAdapter implements AsyncIoConnection {

    private static final String TAG = TkBleIoConnectionAdapter.class.getSimpleName();

    /**
     * Subtracted from the negotiated MTU to give the payload per frame; if the requested MTU of 80
     * is granted, frames carry up to 77 bytes.
     */
    private static final int ATTRIBUTE_HEADER_SIZE = 3;

    public TkBleIoConnectionAdapter(
            final GenericAsyncBluetoothDevice bleDevice,
            final String serviceUUID,
            final String txCharacteristicUUID,
            final String rxCharacteristicUUID)
    {

        this.bleDevice = bleDevice;
        this.serviceUUID = serviceUUID;
        this.txCharacteristicUuid = txCharacteristicUUID;
        this.rxCharacteristicUuid = rxCharacteristicUUID;

        // Connection loss comes straight from the device; nothing here reacts to it, so
        // isConnected stays true until closeAsync runs.
        this.connectionLost = bleDevice.getOnConnectionLost();

        // Only notifications from the RX characteristic become received data. Null events and
        // other characteristics are dropped. The match ignores case, as UUID strings may come in
        // either case while the characteristic reports lowercase.
        this.dataReceived = new ObservableAdapter<>(
                bleDevice.getOnCharacteristicChanged(),
                characteristic -> {
                    if (characteristic == null) {
                        return null;
                    }

                    if (!rxCharacteristicUUID.equalsIgnoreCase(characteristic.getUuid())) {
                        return null;
                    }

                    return new Holder<>(characteristic.getValue());
                });
    }

    // Used to make the BLE connection available
    private final GenericAsyncBluetoothDevice bleDevice;

    // Service/Characteristic identification
    private final String serviceUUID;
    private final String txCharacteristicUuid;
    private final String rxCharacteristicUuid;

    // Fires when the BLE connection is lost
    private final Observable<Void> connectionLost;

    // Fires when receiving data from a BLE connection
    private final Observable<byte[]> dataReceived;

    // BLE Service and Characteristics
    private GenericBluetoothGattService service;
    /**
     * Set during connectAsync, cleared at its start and on failure; transmitAsync relies on
     * txCharacteristic being set whenever isConnected is true.
     */
    private GenericBluetoothGattCharacteristic txCharacteristic;
    private GenericBluetoothGattCharacteristic rxCharacteristic;

    // Connection state and MTU-related fields
    private ObserverRegistration mtuSizeChangedRegistration = null;
    private boolean isConnected = false;
    /**
     * Holds the MTU granted during connectAsync and stays 0 until the first connection reaches
     * that step.
     */
    private int mtuSize = 0;

    @Override
    public Promise<Void> closeAsync() {
        // Detaches the MTU observer before disconnecting so it stops running for this connection.
        if (mtuSizeChangedRegistration != null) {
            mtuSizeChangedRegistration.close();
            mtuSizeChangedRegistration = null;
        }

        // Disconnect from the BLE Device and update isConnected
        return bleDevice.disconnectAsync().finallyOnUi(
                () -> {
                    // Runs whether the disconnect succeeds or fails.
                    isConnected = false;
                });
    }


    @Override
    public Promise<Void> connectAsync(CancellationToken cancellationToken) {
        // A second connect while connected is rejected with a failed promise, leaving the live
        // connection untouched.
        if (isConnected) {
            return Async.PromiseFromException(new IllegalStateException("already connected"));
        }

        service = null;
        txCharacteristic = null;
        rxCharacteristic = null;

        // Dropping any earlier observer keeps repeated connect attempts from stacking MTU
        // observers.
        if (mtuSizeChangedRegistration != null) {
            mtuSizeChangedRegistration.close();
            mtuSizeChangedRegistration = null;
        }

        mtuSizeChangedRegistration = bleDevice.getOnMtuSizeChanged().addObserver(
                (newMtuSize) -> {
                    if (!isConnected) {
                        return;
                    }

                    // Later MTU changes are only logged when they rise above the stored size;
                    // mtuSize is never updated here, so the frame size keeps the value from
                    // connect.
                    if (newMtuSize > mtuSize) {
                        Log.i(TAG, "MTU unexpectedly increased from " + mtuSize + " to " + newMtuSize + ". Ignoring.");
                    }
                });

        // Steps run in order, each starting only after the previous promise resolves; a thrown
        // exception or failed promise skips the rest and goes to catchAsyncOnUi. The requested MTU
        // is 80, but the value the device reports is what gets stored.
        return
                // Connect to the BLE device
                Async.firstAsync(
                        () -> bleDevice.connectAsync()
                ).continueAsyncOnUi(
                        // Set the MTU Size
                        v -> bleDevice.requestMtuAsync(80)
                ).continueAsyncOnUi(
                        // Determine negotiated Mtu Size
                        mtu -> {
                            // The device may grant less than requested, e.g. 23, which gives a
                            // maximum frame size of 20.
                            mtuSize = mtu;
                            return bleDevice.discoverServicesAsync();
                        }
                ).continueAsyncOnUi(
                        // Get the BLE service
                        v -> {
                            // A missing service throws IOException inside the continuation,
                            // failing the chain and triggering the cleanup below.
                            GenericBluetoothGattService service = bleDevice.getService(serviceUUID);

                            if (service == null) {
                                throw new IOException("Couldn't find BT service.");
                            }

                            this.service = service;

                            return service.getCharacteristicsAsync(
                                    new String[]{
                                            txCharacteristicUuid,
                                            rxCharacteristicUuid
                                    }
                            );
                        }
                ).continueAsyncOnUi(
                        // Get the BLE characteristics
                        characteristics -> {
                            // Keys are the exact UUID strings passed to getCharacteristicsAsync,
                            // so this lookup matches those strings without case folding.
                            if (!characteristics.containsKey(txCharacteristicUuid)) {
                                throw new IOException("Couldn't find TX characteristic.");
                            }

                            if (!characteristics.containsKey(rxCharacteristicUuid)) {
                                throw new IOException("Couldn't find RX characteristic.");
                            }

                            rxCharacteristic = characteristics.get(rxCharacteristicUuid);
                            txCharacteristic = characteristics.get(txCharacteristicUuid);

                            return bleDevice.enableCharacteristicNotificationAsync(rxCharacteristic);
                        }
                ).<Void>continueOnUi(
                        v -> {
                            // Set only after notifications are enabled, so transmitAsync keeps
                            // rejecting while setup is in progress.
                            isConnected = true;

                            return null;
                        }
                ).cancelable(
                        cancellationToken, true
                ).catchAsyncOnUi(
                        (e) -> {
                            // On failure the references are cleared and the connection closed; a
                            // close failure is only logged, and finallyOnUi rethrows the original
                            // error so callers see why connecting failed rather than the close
                            // error.
                            service = null;
                            txCharacteristic = null;
                            rxCharacteristic = null;

                            return closeAsync().catchOnUi(
                                    (e1) -> {
                                        Log.i(TAG, "Couldn't close BLE connection.");
                                        return null;
                                    }
                            ).finallyOnUi(
                                    () -> {
                                        throw e;
                                    });
                        }
                );
    }

    @Override
    public int getMaxFrameSize() {

        // Before the first connection mtuSize is 0, so this returns -3.
        return mtuSize - ATTRIBUTE_HEADER_SIZE;
    }

    @Override
    public Observable<Void> getOnConnectionLost() {

        return connectionLost;
    }

    @Override
    public Observable<byte[]> getOnDataReceived() {
        return dataReceived;
    }

    @Override
    public Promise<Void> transmitAsync(byte[] data, CancellationToken cancellationToken) {
        if (!isConnected) {
            // Refuses writes before connectAsync finishes or after closeAsync, with
            // ConnectionLostException.
            return Async.PromiseFromException(new ConnectionLostException("not connected"));
        }

        final GenericBluetoothGattCharacteristic c = txCharacteristic;

        // Value and write type are set on the shared characteristic object right before the write,
        // so each call overwrites the previous value; false selects write without response.
        c.setValue(data);
        c.setWriteType(false);

        return bleDevice.writeCharacteristicAsync(c).cancelable(cancellationToken, true);
    }

}
