package standin.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import net.dalsalix.mc.common.R;
import standin.lock.LockStandIn;

/**
 * Stand-in for a lock's Bluetooth LE radio (replaces the lock device's BLE peripheral), at the
 * Android Bluetooth API under Robolectric. It advertises, every second while advertising, the
 * lock's service UUID (R.string.tk_ble_service_uuid) and manufacturer data [01][lock id] to the
 * scans that ShadowBluetoothLeScanner holds. A GATT connection to its address finds the service
 * with an rx characteristic (notify; user description and client configuration descriptors) and a
 * tx characteristic (write). Frames written to tx are read in the lock transport's framing
 * (hello control frames, data frames with frame id and confirmation bytes, 2-byte length-prefixed
 * messages); each whole message goes to the LockStandIn, and its answer goes back in notifications
 * on rx.
 */
public class BleLockStandIn {

    private static final UUID USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int MAX_MTU = 185;
    private static final int WINDOW = 16;
    private static final int NO_FRAME = 127;
    private static final int ADVERTISING_INTERVAL_MS = 1000;

    private final LockStandIn lock;
    private final BluetoothDevice device;
    private final UUID serviceUuid;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Lock stand-in radio");
        thread.setDaemon(true);
        return thread;
    });
    private final Runnable advertising = this::advertiseOnce;

    // Link state, used on the radio thread only.
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rx;
    private boolean notifying;
    private int mtu = 23;
    private int lastRxFrame;
    private int lastTxFrame;
    private ByteArrayOutputStream incoming = new ByteArrayOutputStream();

    private BleLockStandIn(String address, LockStandIn lock) {
        this.lock = lock;
        this.serviceUuid = UUID.fromString(RuntimeEnvironment.getApplication().getString(R.string.tk_ble_service_uuid));
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /**
     * Switches Bluetooth on, with the app's Bluetooth permissions granted, and makes the lock
     * advertise at the address.
     */
    public static BleLockStandIn advertise(String address, LockStandIn lock) {
        enableBluetooth();
        BleLockStandIn standIn = new BleLockStandIn(address, lock);
        standIn.mainHandler.post(standIn.advertising);
        return standIn;
    }

    public static void enableBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public void stopAdvertising() {
        mainHandler.removeCallbacks(advertising);
    }

    public LockStandIn getLock() {
        return lock;
    }

    private void advertiseOnce() {
        byte[] lockId = lock.getLockId();
        ByteBuffer data = ByteBuffer.allocate(3 + 18 + 5 + lockId.length).order(ByteOrder.LITTLE_ENDIAN);
        data.put(new byte[]{2, 1, 6});
        data.put((byte) 17).put((byte) 7).putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits());
        data.put((byte) (4 + lockId.length)).put((byte) 0xFF).putShort((short) 0xFFFF).put((byte) 1).put(lockId);
        // Every advertisement carries the same record and a fixed RSSI of -60, whereas real scan
        // results report a measured signal strength that varies.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(data.array()), -60, SystemClock.elapsedRealtimeNanos());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled()) {
            for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
                ScanCallback callback = scan.scanCallback();
                if (callback != null && (scan.scanFilters() == null || scan.scanFilters().isEmpty()
                        || scan.scanFilters().stream().anyMatch((ScanFilter filter) -> filter.matches(result)))) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
        mainHandler.postDelayed(advertising, ADVERTISING_INTERVAL_MS);
    }

    /**
     * A central called connectGatt: the link comes up a moment later.
     */
    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rxCharacteristic = new BluetoothGattCharacteristic(characteristicUuid(2),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rxCharacteristic.addDescriptor(new BluetoothGattDescriptor(USER_DESCRIPTION, BluetoothGattDescriptor.PERMISSION_READ));
        rxCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rxCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(characteristicUuid(3),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(new Radio(appCallback));

        radio.execute(() -> {
            gatt = newGatt;
            app = appCallback;
            rx = rxCharacteristic;
            notifying = false;
            mtu = 23;
            newGatt.connect();
        });
    }

    /**
     * The service UUID with the characteristic's number in the low 16 bits of its first group.
     */
    private UUID characteristicUuid(int number) {
        return new UUID(serviceUuid.getMostSignificantBits() & ~0xFFFF00000000L | ((long) number << 32),
                serviceUuid.getLeastSignificantBits());
    }

    /**
     * Sits between the GATT client and the app's callback, as the radio link does.
     */
    private class Radio extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Radio(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                radio.execute(() -> notifying = false);
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int requested, int status) {
            int granted = Math.min(requested, MAX_MTU);
            radio.execute(() -> mtu = granted);
            app.onMtuChanged(gatt, granted, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            boolean enable = descriptor.getUuid().equals(CLIENT_CONFIGURATION)
                    && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            radio.execute(() -> notifying = enable);
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            radio.execute(() -> onFrame(frame));
            app.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    /**
     * One frame from the central: [01] disconnects; a frame ending in FF is a control frame (hello
     * [01][version][max frame size][window][flags][FF]); any other ends in [frame id | 80 if
     * confirmation requested][last frame id received].
     */
    private void onFrame(byte[] frame) {
        if (frame.length == 1) {
            reset();
            return;
        }
        if ((frame[frame.length - 1] & 0xFF) == 0xFF) {
            if (frame[0] == 1) {
                reset();
                int maxFrame = mtu - 3;
                send(new byte[]{1, 2, (byte) maxFrame, (byte) (maxFrame >> 8), WINDOW, 0, (byte) 0xFF});
            }
            return;
        }

        int frameId = frame[frame.length - 2] & 0x7F;
        boolean confirm = (frame[frame.length - 2] & 0x80) != 0;
        if (frameId != NO_FRAME && frameId == (lastRxFrame + 1) % 127) {
            lastRxFrame = frameId;
            incoming.write(frame, 0, frame.length - 2);
        }

        byte[] message = incoming.toByteArray();
        if (message.length >= 2 && message.length >= 2 + ((message[0] & 0xFF) << 8 | message[1] & 0xFF)) {
            incoming = new ByteArrayOutputStream();
            respond(lock.process(Arrays.copyOfRange(message, 2, message.length)));
        } else if (confirm) {
            send(new byte[]{(byte) NO_FRAME, (byte) lastRxFrame});
        }
    }

    /**
     * Sends the message, length-prefixed, in data frames; the last asks for confirmation.
     */
    private void respond(byte[] message) {
        byte[] data = new byte[message.length + 2];
        data[0] = (byte) (message.length >> 8);
        data[1] = (byte) message.length;
        System.arraycopy(message, 0, data, 2, message.length);

        int payloadSize = mtu - 3 - 2;
        for (int offset = 0; offset < data.length; offset += payloadSize) {
            int length = Math.min(payloadSize, data.length - offset);
            lastTxFrame = (lastTxFrame + 1) % 127;
            byte[] frame = Arrays.copyOfRange(data, offset, offset + length + 2);
            frame[length] = (byte) (lastTxFrame | (offset + length >= data.length ? 0x80 : 0));
            frame[length + 1] = (byte) lastRxFrame;
            send(frame);
        }
    }

    private void send(byte[] frame) {
        if (notifying) {
            rx.setValue(frame);
            app.onCharacteristicChanged(gatt, rx, frame);
        }
    }

    private void reset() {
        lastRxFrame = 0;
        lastTxFrame = 0;
        incoming = new ByteArrayOutputStream();
    }
}
