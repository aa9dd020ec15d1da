package standin.kit;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pritazo.linkaapikit.module.Lock.BLE.BluetoothLEDevice;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockCommandUtil;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockCommandUtil.Command;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockContextPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockInfoPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockSettingPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket.AuthState;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket.LockState;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.LINKA_BLE_Service;
import com.pritazo.linkaapikit.module.model.RevocationController;
import com.pritazo.linkaapikit.module.widget.LockCommandSender;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lockprotocol.CommandResult;
import lockprotocol.KeyHashUtil;
import lockstatus.TransitionReasons;

/**
 * Stand-in for a lock, at the Android Bluetooth API under Robolectric: it advertises as the kit
 * reads adverts, takes quick commands from the phone's adverts (ShadowLockAdvertiser), serves the
 * lock's GATT service to a BluetoothGatt (ShadowLockGatt), opens the command frames with the keys
 * written to it, carries them out, and notifies context, status, setting and ack/nak packets, all
 * in the layout of the kit's packet classes.
 */
public class StandInLock {

    /** The factory master keys; their CRCs are the ones LockController knows. */
    public static final String FACTORY_MK1 = "11111111111111111111111111114685";
    public static final String FACTORY_MK2 = "22222222222222222222222222222e58";
    static final long MOTION_MS = 1000;
    static final long TICK_MS = 1000;
    static final long ADVERT_MS = 200;
    static final long QUICK_MODE_MS = 10000;

    static final Map<String, StandInLock> IN_RANGE = new HashMap<>();

    public final String mac;
    public final byte[][] keys = new byte[3][];
    public final Map<Integer, Long> settings = new HashMap<>();
    public final List<String> refused = new ArrayList<>();
    public LockState state = LockState.LOCKED;
    public int reason = TransitionReasons.NONE;
    public int battery = 80;
    /** A jammed lock stops short of every position it is sent to. */
    public boolean jammed;
    public int counter = 1;
    AuthState auth = AuthState.NONE;
    boolean activated;
    boolean resetArmed;
    private final byte[][] lowerHalves = new byte[3][];
    private int quickCode = 0x1234;
    private long quickModeUntil;
    private BluetoothGatt gatt;
    private BluetoothGattService service;
    private boolean notifying;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private final Runnable advertise = this::advertise;

    public StandInLock(String mac) {
        this.mac = mac;
        factoryReset();
    }

    public static void clear() {
        IN_RANGE.clear();
    }

    static StandInLock at(String mac) {
        return IN_RANGE.get(mac);
    }

    /** Brings the lock into radio range: it advertises and takes connections. */
    public StandInLock inRange() {
        IN_RANGE.put(mac, this);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        handler.post(advertise);
        return this;
    }

    public StandInLock withKeys(String adminKey, String masterKey) {
        keys[LockCommandUtil.ADMIN_KEY_ID] = LockCommandUtil.parseKey(adminKey);
        keys[LockCommandUtil.MASTER_KEY_ID] = LockCommandUtil.parseKey(masterKey);
        return this;
    }

    public boolean hasFactoryKeys() {
        return keys[LockCommandUtil.ADMIN_KEY_ID] == null
                && Arrays.equals(keys[LockCommandUtil.MASTER_KEY_ID], LockCommandUtil.parseKey(FACTORY_MK2));
    }

    public boolean isConnected() {
        return gatt != null;
    }

    private void factoryReset() {
        keys[LockCommandUtil.ORIGIN_KEY_ID] = LockCommandUtil.parseKey(FACTORY_MK1);
        keys[LockCommandUtil.ADMIN_KEY_ID] = null;
        keys[LockCommandUtil.MASTER_KEY_ID] = LockCommandUtil.parseKey(FACTORY_MK2);
        resetArmed = false;
    }

    private void advertise() {
        if (IN_RANGE.get(mac) != this) {
            return;
        }
        if (gatt == null) {
            byte[] data = SystemClock.uptimeMillis() < quickModeUntil
                    ? BluetoothLEDevice.lockAdvert(quickCode, state.getValue(), battery)
                    : new byte[]{BluetoothLEDevice.PACKET_BEACON};
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
            // Every advert reports a fixed signal strength of -60 dBm, where a real scan result
            // carries the measured one.
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(BluetoothLEDevice.scanRecord(data)), -60,
                    SystemClock.elapsedRealtimeNanos());
            ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
            // Every registered scan callback gets every advert, ignoring any ScanFilter or
            // settings it was started with, unlike a real scanner, which reports only matching
            // results.
            for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        handler.postDelayed(advertise, ADVERT_MS);
    }

    /** An advert of the phone: a quick-scan request or a quick command. */
    void hear(AdvertiseData advert) {
        byte[] data = advert.getManufacturerSpecificData().get(BluetoothLEDevice.COMPANY_ID);
        if (data == null || data.length == 0) {
            return;
        }
        if (data[0] == LockCommandSender.QUICK_SCAN) {
            quickModeUntil = SystemClock.uptimeMillis() + QUICK_MODE_MS;
        } else if (data[0] == LockCommandSender.QUICK_COMMAND && data.length == 7 + 17
                && Arrays.equals(Arrays.copyOfRange(data, 1, 7), LockCommandUtil.addressBytes(mac))) {
            byte[] frame = Arrays.copyOfRange(data, 7, data.length);
            byte[] block = frame[0] >= 0 && frame[0] < 3 ? LockCommandUtil.open(keys[frame[0]], frame) : null;
            if (block == null || LockCommandUtil.getLE(block, LockCommandUtil.BLOCK_COUNTER, 4) != quickCode) {
                refused.add("quick command: bad key or code");
                return;
            }
            quickCode = (quickCode * 31 + 7) & 0xFFFF;
            Command command = Command.of(block[LockCommandUtil.BLOCK_COMMAND]);
            if (command == Command.LOCK || command == Command.UNLOCK) {
                move(command == Command.LOCK ? LockState.LOCKED : LockState.UNLOCKED);
            }
        }
    }

    private void attach(BluetoothGatt newGatt) {
        if (IN_RANGE.get(mac) != this) {
            return;
        }
        gatt = newGatt;
        service = new BluetoothGattService(LINKA_BLE_Service.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(LINKA_BLE_Service.COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        for (java.util.UUID uuid : new java.util.UUID[]{LINKA_BLE_Service.DATA, LINKA_BLE_Service.DEBUG}) {
            BluetoothGattCharacteristic notifier = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notifier.addDescriptor(new BluetoothGattDescriptor(LINKA_BLE_Service.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notifier);
            shadowOf(gatt).allowCharacteristicNotification(notifier);
        }
        BluetoothGattService info = new BluetoothGattService(LINKA_BLE_Service.DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic firmware = new BluetoothGattCharacteristic(LINKA_BLE_Service.FIRMWARE_REVISION,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        firmware.setValue("2.1.0");
        info.addCharacteristic(firmware);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).addDiscoverableService(info);
        handler.post(() -> newGatt.connect());
    }

    void onDescriptorWrite(BluetoothGattDescriptor descriptor) {
        if (descriptor.getCharacteristic().getUuid().equals(LINKA_BLE_Service.DATA)) {
            notifying = true;
            auth = AuthState.NEEDS_ACTIVATION;
            notifyData(LockInfoPacket.encode());
            tick();
        }
    }

    private void tick() {
        handler.removeCallbacks(tick);
        if (notifying) {
            notifyData(LockContextPacket.encode(counter, crc(keys[LockCommandUtil.ORIGIN_KEY_ID]),
                    crc(keys[LockCommandUtil.MASTER_KEY_ID]), 3));
            sendStatus();
            handler.postDelayed(tick, TICK_MS);
        }
    }

    private void sendStatus() {
        notifyData(LockStatusPacket.encode(state, auth, battery, 3300 + 9 * battery, 0, 0, reason));
    }

    /** A command frame written to the COMMAND characteristic. */
    void onWrite(byte[] frame) {
        int slot = frame.length > 0 ? frame[0] : -1;
        byte[] block = slot >= 0 && slot < 3 ? LockCommandUtil.open(keys[slot], frame) : null;
        Command command = block == null ? Command.UNKNOWN : Command.of(block[LockCommandUtil.BLOCK_COMMAND]);
        int index = block == null ? 0 : block[LockCommandUtil.BLOCK_INDEX] & 0xFF;
        String refusal = block == null ? "bad key"
                : LockCommandUtil.getLE(block, LockCommandUtil.BLOCK_COUNTER, 4) != counter ? "stale counter"
                : refusal(command, slot, index);
        counter++;
        notifyData(CommandResult.encode(refusal == null, command.getValue(), index, counter));
        if (refusal != null) {
            refused.add(command + ": " + refusal);
            notify(LINKA_BLE_Service.DEBUG, ("refused " + command + ": " + refusal).getBytes());
            return;
        }
        long value = LockCommandUtil.getLE(block, LockCommandUtil.BLOCK_VALUE, 8);
        switch (command) {
            case LOCK:
                move(LockState.LOCKED);
                break;
            case UNLOCK:
                move(LockState.UNLOCKED);
                break;
            case SETTING_WRITE:
                settings.put(index, value);
                resetArmed = index == RevocationController.FACTORY_RESET_SETTING ? value == 1 : resetArmed;
                break;
            case SETTING_READ:
                notifyData(LockSettingPacket.encode(counter, index, settings.getOrDefault(index, 0L)));
                break;
            case DEFAULT_SETTINGS:
                settings.clear();
                break;
            case ACTIVATE:
                activated = true;
                break;
            case AUTHENTICATE:
                auth = AuthState.AUTHENTICATED;
                sendStatus();
                break;
            case KEY_WRITE:
                byte[] half = Arrays.copyOfRange(block, LockCommandUtil.BLOCK_VALUE, LockCommandUtil.BLOCK_VALUE + 8);
                int target = index & 0x7F;
                if ((index & 0x80) == 0) {
                    lowerHalves[target] = half;
                } else if (lowerHalves[target] != null) {
                    keys[target] = new byte[16];
                    System.arraycopy(lowerHalves[target], 0, keys[target], 0, 8);
                    System.arraycopy(half, 0, keys[target], 8, 8);
                }
                break;
            case SLEEP:
            case RESET_REBOOT:
                handler.postDelayed(this::dropConnection, 100);
                break;
            default:
                break;
        }
    }

    private String refusal(Command command, int slot, int index) {
        switch (command) {
            case LOCK:
            case UNLOCK:
                return auth == AuthState.AUTHENTICATED ? null : "not authenticated";
            case AUTHENTICATE:
                return activated ? null : "not activated";
            case KEY_WRITE:
                int target = index & 0x7F;
                boolean masterKey = slot == LockCommandUtil.MASTER_KEY_ID
                        || (slot == LockCommandUtil.ORIGIN_KEY_ID && hasFactoryMaster());
                return masterKey && (target == LockCommandUtil.ADMIN_KEY_ID || target == LockCommandUtil.MASTER_KEY_ID)
                        ? null : "key writes need the master key";
            case UNKNOWN:
                return "unknown command";
            default:
                return null;
        }
    }

    private boolean hasFactoryMaster() {
        return Arrays.equals(keys[LockCommandUtil.MASTER_KEY_ID], LockCommandUtil.parseKey(FACTORY_MK2));
    }

    private void move(final LockState target) {
        state = target == LockState.LOCKED ? LockState.LOCKING : LockState.UNLOCKING;
        reason = TransitionReasons.COMMAND;
        sendStatus();
        handler.postDelayed(() -> {
            if (jammed) {
                state = target == LockState.LOCKED ? LockState.UNLOCKED : LockState.LOCKED;
                reason = target == LockState.LOCKED ? TransitionReasons.JAM : TransitionReasons.UNLOCK_JAM;
                sendStatus();
                return;
            }
            state = target;
            reason = TransitionReasons.LIMIT_SWITCH;
            settings.merge(LockCommandSender.SETTING_ACTUATIONS, 1L, Long::sum);
            sendStatus();
        }, MOTION_MS);
    }

    /** The phone closed the connection. */
    void onDisconnect() {
        notifying = false;
        gatt = null;
        auth = AuthState.NONE;
        activated = false;
        handler.removeCallbacks(tick);
        if (resetArmed) {
            factoryReset();
        }
    }

    /** The lock closes the connection itself (sleep, reboot). */
    private void dropConnection() {
        BluetoothGatt closing = gatt;
        if (closing != null) {
            BluetoothGattCallback callback = shadowOf(closing).getGattCallback();
            onDisconnect();
            callback.onConnectionStateChange(closing, 0x13, android.bluetooth.BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    private void notifyData(byte[] packet) {
        notify(LINKA_BLE_Service.DATA, packet);
    }

    private void notify(java.util.UUID uuid, final byte[] value) {
        final BluetoothGatt target = gatt;
        if (target == null || !notifying) {
            return;
        }
        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        handler.post(() -> {
            if (gatt == target) {
                characteristic.setValue(value);
                shadowOf(target).getGattCallback().onCharacteristicChanged(target, characteristic, value);
            }
        });
    }

    private static int crc(byte[] key) {
        return KeyHashUtil.crc(key, key.length);
    }
}
