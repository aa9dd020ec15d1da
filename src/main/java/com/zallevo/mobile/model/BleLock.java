/*
 * Holds one scanned BLE lock as an immutable value: a possibly partial lock identifier with a flag
 * telling whether it is complete, the Bluetooth address, when it was last seen and the signal
 * strength. Identity rests on the address alone, so two scans of the same device count as one
 * entry in hash-based collections even when their other fields differ.
 */
package com.zallevo.mobile.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

/**
 * Represents a scanned BLE lock
 */
public class BleLock implements Serializable
{
    private final byte[] incompleteLockId;
    private final boolean isLockIdComplete;
    private final String bluetoothAddress;
    private final Date lastSeen;
    private final int rssi;

    public BleLock(byte[] incompleteLockId, boolean isLockIdComplete, String bluetoothAddress, Date lastSeen, int rssi)
    {
        this.incompleteLockId = incompleteLockId;
        this.isLockIdComplete = isLockIdComplete;
        this.bluetoothAddress = bluetoothAddress;
        this.lastSeen = lastSeen;
        this.rssi = rssi;
    }


    // only compare address
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        BleLock bleLock = (BleLock) o;

        // bt address is case-insensitive
        return bluetoothAddress.equalsIgnoreCase(bleLock.bluetoothAddress);
    }

    public String getBluetoothAddress()
    {
        return bluetoothAddress;
    }

    public byte[] getIncompleteLockId()
    {
        // Returns the stored array itself, so a caller that writes into it changes this object's
        // identifier too.
        return incompleteLockId;
    }

    public Date getLastSeen()
    {
        return lastSeen;
    }

    public int getRssi()
    {
        return rssi;
    }

    // consistent with equals: case-insensitive address only
    @Override
    public int hashCode()
    {
        // Lowercasing with Locale.ROOT gives addresses that differ only in letter case, such as
        // AA:BB and aa:bb, the same hash, matching equals for them; a null address hashes to 0.
        return (bluetoothAddress != null ? bluetoothAddress.toLowerCase(Locale.ROOT).hashCode() : 0);
    }

    public boolean isLockIdComplete()
    {
        return isLockIdComplete;
    }
}
