/*
 * Address, signal strength and raw advertising bytes of one scan hit.
 */
package net.dalsalix.mc.ble;

/**
 * One advertisement seen in a scan.
 */
public interface GenericScanResult {

    String getAddress();

    int getRssi();

    /**
     * The raw advertising data.
     */
    byte[] getAdvertisingData();
}
