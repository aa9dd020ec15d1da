/*
 * Holds one lock's state, keys and settings, persisted by Room with the MAC address as primary
 * key. Status packets and RSSI readings update the fields in memory. setLockState keeps lockState
 * and the four is-flags in step, and recordLockActivity posts an activity and saves the record the
 * first time each locked or unlocked state is reached. saveSettings writes through the shared
 * mlinkaDao holder, which does nothing until init() opens the database.
 */
package com.pritazo.linkaapikit.module.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;
import com.pritazo.linkaapikit.module.api.LinkaAPIServiceConfig;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One lock, as the kit knows it; one row of linka_table (see LinkaDao_Impl for the columns).
 */
@Entity(tableName = "linka_table")
public class Linka implements Serializable {

    /**
     * Lock state codes as read from a status packet; only LOCKED and UNLOCKED produce activities.
     */
    static final byte STATE_LOCKING = 1;
    static final byte STATE_UNLOCKING = 2;
    static final byte STATE_LOCKED = 3;
    static final byte STATE_UNLOCKED = 4;

    /**
     * The store of all Linka records; init() opens it.
     */
    public static final LinkaDaoHolder mlinkaDao = new LinkaDaoHolder();

    public static class LinkaDaoHolder {
        /**
         * Null until init(); saveSettings checks it, so records built before the database opens
         * are simply not saved.
         */
        LinkaDao dao;

        public void init() {
            dao = LinkaRoomDatabase.getInstance(LinkaAPIServiceConfig.getApplicationContext()).dao();
        }
    }

    /**
     * Not the primary key: rows are told apart by lock_mac_address, so two Linka objects with the
     * same MAC write the same row.
     */
    public long id;
    public boolean isConnected;
    public String lock_address;
    @PrimaryKey
    @NonNull
    public String lock_mac_address = "";
    public String lock_name;
    public String fw_version;
    public int pac;
    public long actuations;
    public boolean isLocked;
    public boolean isLocking;
    public boolean isUnlocking;
    public boolean isUnlocked;
    /**
     * Stays -1 until a status packet or updateBatteryPercent supplies a value.
     */
    public int batteryPercent = -1;
    public int lockState;
    public int authState;
    public boolean isRecorded;
    public String latitude;
    public String longitude;
    public int rssi;
    public long tamperStatus;
    public double temperature = -100;
    public String timestamp_locked;
    public String timestamp_unlocked;
    public boolean settings_audible_locking_unlocking;
    public boolean settings_tamper_siren;
    public boolean settings_auto_unlocking;
    public boolean settings_passcode_is_set;
    public String api_user_id;
    private String access_key_admin_2;
    private String v2_access_key_admin_2;
    public boolean awaitsForAutoUnlocking;
    public boolean canRecordStall;
    public boolean canRecordBatteryLow;
    public boolean canRecordBatteryCriticallyLow;
    public int timesTryLockUnlockJam;

    public static Linka makeLinka(String lockAddress, String macAddress, String name) {
        Linka linka = new Linka();
        linka.lock_address = lockAddress;
        linka.lock_mac_address = macAddress;
        linka.lock_name = name;
        return linka;
    }

    public long getId() {
        return id;
    }

    public String getMACAddress() {
        return lock_mac_address;
    }

    public String getAccess_key_admin_2() {
        return access_key_admin_2;
    }

    public void setAccess_key_admin_2(String access_key_admin_2) {
        this.access_key_admin_2 = access_key_admin_2;
    }

    public String getV2_access_key_admin_2() {
        return v2_access_key_admin_2;
    }

    public void setV2_access_key_admin_2(String v2_access_key_admin_2) {
        this.v2_access_key_admin_2 = v2_access_key_admin_2;
    }

    /**
     * The admin key of the lock's active encryption scheme (encryption version 2 or 3), or of the
     * first scheme.
     */
    public String getAdminKey(boolean activeScheme) {
        // Example: getAdminKey(true) gives v2_access_key_admin_2. Either key may be null if it was
        // never set.
        return activeScheme ? v2_access_key_admin_2 : access_key_admin_2;
    }

    /**
     * Stores this record, once the store is open.
     */
    public void saveSettings() {
        // The insert is declared with IGNORE, so it only adds a new MAC and leaves an existing row
        // untouched; the update that follows writes the current fields to that row. Together they
        // act as insert-or-update, both on the calling thread.
        if (mlinkaDao.dao != null) {
            mlinkaDao.dao.insert(this);
            mlinkaDao.dao.update(this);
        }
    }

    public void updateFromStatusData(boolean connected, LockStatusPacket packet) {
        isConnected = connected;
        // A null packet still records the connection flag, but leaves every other field as it was.
        if (packet == null) {
            return;
        }
        byte state = packet.GetLockState().getValue();
        // setLockState runs first, so a changed state clears isRecorded before recordLockActivity
        // checks it.
        setLockState(state);
        authState = packet.GetAuthState().getValue();
        batteryPercent = packet.GetBatteryPercent();
        tamperStatus = packet.GetTamperSate();
        recordLockActivity(state);
    }

    public void updateRSSI(boolean connected, int rssi) {
        isConnected = connected;
        this.rssi = rssi;
    }

    public void updateBatteryPercent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    /**
     * Posts a locked or unlocked activity for this lock, once per state it reaches.
     */
    public void recordLockActivity(byte state) {
        // Example: status 3 arrives twice. The first call posts isLocked and saves; the second
        // returns here because isRecorded is set and the state is unchanged. A later 2 clears
        // isRecorded in setLockState, so a following 4, or 3, is posted again.
        if (isRecorded && lockState == state) {
            return;
        }
        setLockState(state);
        // Locking and unlocking only update the state flags; no activity and no save follow.
        if (state != STATE_LOCKED && state != STATE_UNLOCKED) {
            return;
        }
        isRecorded = true;
        // Timestamp in the device's time zone, formatted with the US locale so the digits stay
        // ASCII.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        if (state == STATE_LOCKED) {
            timestamp_locked = now;
            LinkaMerchantActivity.saveLinkaMerchantActivity(this, LinkaMerchantActivity.LinkaActivityType.isLocked);
        } else {
            timestamp_unlocked = now;
            LinkaMerchantActivity.saveLinkaMerchantActivity(this, LinkaMerchantActivity.LinkaActivityType.isUnlocked);
        }
        saveSettings();
    }

    private void setLockState(byte state) {
        // Any change of state makes the new state eligible to be recorded once.
        if (lockState != state) {
            isRecorded = false;
        }
        lockState = state;
        isLocking = state == STATE_LOCKING;
        isUnlocking = state == STATE_UNLOCKING;
        isLocked = state == STATE_LOCKED;
        isUnlocked = state == STATE_UNLOCKED;
    }
}
