/*
 * Reports advertisements to a callback; the scan ends when the returned registration is closed.
 */
package net.dalsalix.mc.ble;

import com.zallevo.mobile.utils.ObserverRegistration;

/**
 * Scans for BLE devices until the returned registration is closed.
 */
public interface BleScanner {

    ObserverRegistration scan(ScanResultCallback callback);

    interface ScanResultCallback {
        /**
         * The callback type tells how often the same device is reported.
         */
        void onScanResult(GenericScanResult scanResult, CallbackType callbackType);

        void onDeviceLost(String address);
    }

    enum CallbackType {
        /**
         * Each advertisement seen is reported.
         */
        AllMatches,
        /**
         * A device is reported once, and onDeviceLost follows when it is gone.
         */
        FirstAndLastMatch
    }
}
