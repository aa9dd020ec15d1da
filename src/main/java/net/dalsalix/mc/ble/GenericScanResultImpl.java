/*
 * Immutable holder implementing GenericScanResult from values supplied by the scanner.
 */
package net.dalsalix.mc.ble;

public class GenericScanResultImpl implements GenericScanResult {

    private final String address;
    private final int rssi;
    private final byte[] advertisingData;

    public GenericScanResultImpl(String address, int rssi, byte[] advertisingData) {
        this.address = address;
        this.rssi = rssi;
        // The array is stored without copying and returned as is, so changes by either side show
        // through.
        this.advertisingData = advertisingData;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public int getRssi() {
        return rssi;
    }

    @Override
    public byte[] getAdvertisingData() {
        return advertisingData;
    }
}
