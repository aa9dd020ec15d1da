/*
 * Turns BLE scan results into lock entries. Each advertisement's manufacturer-specific data is
 * parsed for a version-1 header and a possibly incomplete lock id. The result is stored per device
 * address in an expiring map that forgets entries after ten seconds. Lookups by raw or Base64 lock
 * id match the advertised bytes as byte-aligned hex substrings, optionally with an RSSI floor.
 * startForegroundScan feeds the map and replaces any earlier scan, and its stopper closes the scan
 * and empties the map.
 */
package net.dalsalix.mc.manager;

import android.util.Base64;

import com.zallevo.mobile.ble.BleLockScanner;
import com.zallevo.mobile.model.BleLock;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Map;

import net.dalsalix.mc.ble.BleAdvertisingUtils;
import net.dalsalix.mc.ble.BleScanner;
import net.dalsalix.mc.ble.BleScannerCallbackTypeNormalizer;
import net.dalsalix.mc.ble.GenericScanResult;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.utils.ExpiringMap;
import net.dalsalix.mc.utils.Log;

public class BleLockScannerImpl implements BleLockScanner {

    private static final String TAG = BleLockScannerImpl.class.getSimpleName();

    /**
     * Public and mutable; it gates only debug log lines in discoveredBleDevice and
     * startForegroundScan.
     */
    public static boolean DEBUG = false;

    /**
     * Expiring time for discovered devices.
     */
    private static final int DefaultVisibilityMaxAge = 10000;

    /**
     * Holds the latest BleLock per device address; entries older than DefaultVisibilityMaxAge ms
     * drop out, and stopping a foreground scan clears them all.
     */
    private final ExpiringMap<String, BleLock> expiringMap = new ExpiringMap<>(DefaultVisibilityMaxAge);
    /**
     * Each subscriber first gets the current snapshot synchronously, then the map's change
     * notifications through the map's own registration.
     */
    private final Observable<Map<String, BleLock>> locksChangedObservable = cb -> {
        // Emit the current locks immediately, then subsequent changes.
        cb.invoke(expiringMap.asMap());

        return expiringMap.getObservable().addObserver(cb);
    };

    private ObserverRegistration currentScanRegistration;

    private final String serviceUUID;
    private final BleLockManagerHelper helper;

    public BleLockScannerImpl(BleLockManagerHelper helper, String serviceUUID) {
        this.helper = helper;
        this.serviceUUID = serviceUUID;
    }

    /**
     * Takes the first manufacturer-specific block whose header has version 1. Any exception,
     * including one from an empty block, is logged and swallowed, so one bad advertisement does
     * not escape the scan callback.
     */
    private void discoveredBleDevice(GenericScanResult device) {
        try {
            String address = device.getAddress();
            int rssi = device.getRssi();

            if (device.getAdvertisingData() == null) {
                return;
            }

            byte[][] lockIdData = null;
            for (byte[] manufacturerAdvertisingData : BleAdvertisingUtils.getManufacturerSpecificDataFromAdvertising(device.getAdvertisingData())) {
                lockIdData = getTapkeyLockData(manufacturerAdvertisingData);
                if (lockIdData != null) {
                    break;
                }
            }

            if (lockIdData == null) {
                if (DEBUG) {
                    Log.d(TAG, "Discovered Device was not a TapkeyLock!");
                }
                return;
            }

            byte[] incompleteLockId = lockIdData[1];
            boolean lockIdComplete = isLockIdComplete(lockIdData[0]);

            if (DEBUG) {
                Log.d(TAG, "Discovered Tapkey device with (possibly incomplete) lockId: " + CodecUtils.toHex(incompleteLockId) + ", RSSI:" + rssi);
            }

            BleLock bleDevice = new BleLock(
                    incompleteLockId,
                    lockIdComplete,
                    address,
                    new Date(),
                    rssi
            );

            // A newer advertisement from the same address replaces the earlier entry.
            expiringMap.put(address, bleDevice);
        } catch (Exception exception) {
            Log.i(TAG, "Couldn't handle BLE advertising.", exception);
        }
    }

    /**
     * Returns the header byte alone in [0] and the remaining bytes in [1], or null when the low 7
     * bits are not 1. E.g. 0x81 is version 1 with an incomplete id, 0x01 is a complete id, and
     * 0x02 gives null. An empty block makes ByteBuffer.get throw BufferUnderflowException.
     */
    private byte[][] getTapkeyLockData(byte[] manufacturerSpecificData) {

        // First byte: protocol version in the lower 7 bits, MSB set if the lock id is incomplete.
        // Remaining bytes: the (possibly incomplete) lock id.

        byte[][] returnValue = new byte[2][];

        ByteBuffer byteBuffer = ByteBuffer.wrap(manufacturerSpecificData);

        byte lockIdHeader = byteBuffer.get();
        int tapkeyProtocolVersion = lockIdHeader & 0x7F; // Remove MSB 1 bit (complete lock id flag).
        if (tapkeyProtocolVersion != 1) {
            return null;
        }
        returnValue[0] = new byte[] {lockIdHeader};

        byte[] incompleteLockId = new byte[byteBuffer.remaining()];
        byteBuffer.get(incompleteLockId);

        returnValue[1] = incompleteLockId;

        return returnValue;
    }

    private boolean isLockIdComplete(byte[] lockIdHeader) {

        if (lockIdHeader == null || lockIdHeader.length == 0) {
            throw new IllegalArgumentException();
        }

        // A clear MSB marks the id as complete.
        return (lockIdHeader[0] & 0x80) == 0;
    }

    /**
     * Matches when the advertised id's bytes occur anywhere in the given id, compared as hex
     * separated at each byte so a match starts on a byte, returning the first such entry in map
     * iteration order. E.g. lockId 0a0b0c0d matches an advertised 0b0c but not a0b0.
     */
    @Override
    public BleLock getLock(byte[] lockId) {
        if (lockId == null) {
            return null;
        }

        String lockIdHex = CodecUtils.toHex(lockId, ":");
        
        for (BleLock bleDevice : getLocks().values()) {
            String incompleteLockIdHex = CodecUtils.toHex(bleDevice.getIncompleteLockId(), ":");

            if (lockIdHex.contains(incompleteLockIdHex)) {
                return bleDevice;
            }
        }

        return null;
    }

    @Override
    public BleLock getLock(String lockIdAsBase64) {
        if (lockIdAsBase64 == null) {
            return null;
        }

        // Base64.decode throws IllegalArgumentException on malformed input rather than returning
        // null.
        return this.getLock(Base64.decode(lockIdAsBase64, Base64.DEFAULT));
    }

    @Override
    public Map<String, BleLock> getLocks() {
        return expiringMap.asMap();
    }

    @Override
    public Observable<Map<String, BleLock>> getLocksChangedObservable() {
        return locksChangedObservable;
    }

    @Override
    public boolean isLockNearby(byte[] lockId) {
        // Integer.MIN_VALUE lets any RSSI pass, leaving a pure id match.
        return isLockNearby(lockId, Integer.MIN_VALUE);
    }

    @Override
    public boolean isLockNearby(byte[] lockId, int rssi) {
        if (lockId == null) {
            return false;
        }

        String lockIdHex = CodecUtils.toHex(lockId, ":");

        for (BleLock device : getLocks().values()) {
            String lockIdHexDevice = CodecUtils.toHex(device.getIncompleteLockId(), ":");

            // Uses the same hex containment as getLock plus an RSSI floor: with rssi -70, a lock
            // seen at -65 counts and one at -80 does not.
            if (lockIdHex.contains(lockIdHexDevice) && device.getRssi() >= rssi) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isLockNearby(String lockIdAsBase64) {
        return isLockNearby(lockIdAsBase64, Integer.MIN_VALUE);
    }

    @Override
    public boolean isLockNearby(String lockIdAsBase64, int rssi) {

        if (lockIdAsBase64 == null) {
            return false;
        }

        return isLockNearby(Base64.decode(lockIdAsBase64, Base64.DEFAULT), rssi);
    }

    @Override
    public ObserverRegistration startForegroundScan() {

        if(DEBUG) {
            Log.d(TAG, "start foreground scanning");
        }

        // Only one scan runs at a time; starting again closes the earlier registration without
        // clearing the map.
        if (currentScanRegistration != null) {
            currentScanRegistration.close();
            currentScanRegistration = null;
        }

        BleScanner btleScanner = helper.createScanner(serviceUUID);

        // A missing scanner yields a no-op registration, so callers can close the result
        // unconditionally.
        if (btleScanner == null) {
            Log.e(TAG, "Can't start scanning. bluetooth adapter was null or not enabled");
            return () -> {

            };
        }

        BleScanner normalizedBtleScanner = new BleScannerCallbackTypeNormalizer(btleScanner);

        ObserverRegistration registration = normalizedBtleScanner.scan(new BleScanner.ScanResultCallback() {
            @Override
            public void onScanResult(GenericScanResult btResult, BleScanner.CallbackType callbackType) {
                discoveredBleDevice(btResult);
            }

            // Lost devices are left in the map until they age out.
            @Override
            public void onDeviceLost(String address) {

            }
        });

        currentScanRegistration = registration;

        // The stopper acts only while its scan is still current, so a handle from an earlier scan
        // cannot stop a later one or clear its results.
        return () -> {
            if (currentScanRegistration != registration) {
                return;
            }

            currentScanRegistration = null;

            registration.close();
            expiringMap.clear();
        };
    }
}
