/*
 * Stores and reads Linka objects in the SQLite table linka_table through Room, mapping every field
 * to one column. Writes go through two statement adapters built once in the constructor: an insert
 * that skips rows the table rejects, and an update that finds its row by lock_mac_address. Reads
 * run a raw SELECT, look up each column's position by name, and copy each row into a new Linka
 * with the same field-to-column mapping the writes use. insert and update each wrap their work in
 * a transaction, and both readers close the cursor and release the pooled query however they exit.
 * Column order in the SQL text, the bind positions and the read code must be kept in step by hand.
 */
package com.pritazo.linkaapikit.module.model;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements LinkaDao against one RoomDatabase, which must outlive this object because every
 * method calls it directly. The adapters are raw types here, so generic checks are suppressed
 * rather than fixed per call.
 */
@SuppressWarnings("unchecked")
public final class LinkaDao_Impl implements LinkaDao {
    /**
     * Database handle shared by the adapters and the query methods; all transactions and queries
     * run through it.
     */
    private final RoomDatabase __db;

    /**
     * Prepared INSERT OR IGNORE adapter; the SQL string and the bind method below must list the
     * same 35 columns in the same order.
     */
    private final EntityInsertionAdapter __insertionAdapterOfLinka;

    /**
     * Prepared UPDATE adapter that matches rows by lock_mac_address; update() is its only caller.
     */
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfLinka;

    /**
     * Builds the statement adapters once, so each call reuses their compiled SQL instead of
     * re-parsing it.
     */
    public LinkaDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // The insertion adapter asks createQuery for its SQL and calls bind once per entity before
        // running the statement.
        this.__insertionAdapterOfLinka = new EntityInsertionAdapter<Linka>(__db) {
            @Override
            public String createQuery() {
                // OR IGNORE makes SQLite skip a row that would break a uniqueness or other
                // constraint, with no exception, so inserting a Linka that clashes with an
                // existing row leaves the old row as it was. Placeholder n here is filled by bind
                // position n below, so adding a column means adding it in the list, the VALUES and
                // bind alike.
                return "INSERT OR IGNORE INTO `linka_table`(`id`,`isConnected`,`lock_address`,`lock_mac_address`,`lock_name`,`fw_version`,`pac`,`actuations`,`isLocked`,`isLocking`,`isUnlocking`,`isUnlocked`,`batteryPercent`,`lockState`,`authState`,`isRecorded`,`latitude`,`longitude`,`rssi`,`tamperStatus`,`temperature`,`timestamp_locked`,`timestamp_unlocked`,`settings_audible_locking_unlocking`,`settings_tamper_siren`,`settings_auto_unlocking`,`settings_passcode_is_set`,`api_user_id`,`access_key_admin_2`,`v2_access_key_admin_2`,`awaitsForAutoUnlocking`,`canRecordStall`,`canRecordBatteryLow`,`canRecordBatteryCriticallyLow`,`timesTryLockUnlockJam`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Linka value) {
                // id is written explicitly, so the row gets whatever id the object holds,
                // including 0 for a fresh object.
                stmt.bindLong(1, value.id);
                // SQLite has no boolean type, so each flag is stored as an integer: true becomes 1
                // and false becomes 0. The readers turn it back with != 0, so any nonzero value
                // reads as true.
                stmt.bindLong(2, value.isConnected ? 1L : 0L);
                // Each nullable String column is bound through a null check, so a null field is
                // stored as SQL NULL and a non-null one as text.
                if (value.lock_address == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.lock_address);
                }
                if (value.lock_mac_address == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.lock_mac_address);
                }
                if (value.lock_name == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.lock_name);
                }
                if (value.fw_version == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.fw_version);
                }
                // pac and actuations are widened to long for bindLong; the readers fetch pac with
                // getInt and actuations with getLong.
                stmt.bindLong(7, value.pac);
                stmt.bindLong(8, value.actuations);
                stmt.bindLong(9, value.isLocked ? 1L : 0L);
                stmt.bindLong(10, value.isLocking ? 1L : 0L);
                stmt.bindLong(11, value.isUnlocking ? 1L : 0L);
                stmt.bindLong(12, value.isUnlocked ? 1L : 0L);
                stmt.bindLong(13, value.batteryPercent);
                stmt.bindLong(14, value.lockState);
                stmt.bindLong(15, value.authState);
                stmt.bindLong(16, value.isRecorded ? 1L : 0L);
                // latitude and longitude are stored as text, not numbers, so they come back
                // exactly as the strings that were saved.
                if (value.latitude == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.latitude);
                }
                if (value.longitude == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.longitude);
                }
                stmt.bindLong(19, value.rssi);
                stmt.bindLong(20, value.tamperStatus);
                // temperature is the only REAL column bound here; it round-trips through
                // bindDouble and getDouble.
                stmt.bindDouble(21, value.temperature);
                if (value.timestamp_locked == null) {
                    stmt.bindNull(22);
                } else {
                    stmt.bindString(22, value.timestamp_locked);
                }
                if (value.timestamp_unlocked == null) {
                    stmt.bindNull(23);
                } else {
                    stmt.bindString(23, value.timestamp_unlocked);
                }
                stmt.bindLong(24, value.settings_audible_locking_unlocking ? 1L : 0L);
                stmt.bindLong(25, value.settings_tamper_siren ? 1L : 0L);
                stmt.bindLong(26, value.settings_auto_unlocking ? 1L : 0L);
                stmt.bindLong(27, value.settings_passcode_is_set ? 1L : 0L);
                if (value.api_user_id == null) {
                    stmt.bindNull(28);
                } else {
                    stmt.bindString(28, value.api_user_id);
                }
                // These two columns are read through getters and, on load, written back through
                // setters, unlike the other columns, which use the fields directly.
                if (value.getAccess_key_admin_2() == null) {
                    stmt.bindNull(29);
                } else {
                    stmt.bindString(29, value.getAccess_key_admin_2());
                }
                if (value.getV2_access_key_admin_2() == null) {
                    stmt.bindNull(30);
                } else {
                    stmt.bindString(30, value.getV2_access_key_admin_2());
                }
                // Positions 31 to 34 are flags stored as 1 or 0, like the others above.
                stmt.bindLong(31, value.awaitsForAutoUnlocking ? 1L : 0L);
                stmt.bindLong(32, value.canRecordStall ? 1L : 0L);
                stmt.bindLong(33, value.canRecordBatteryLow ? 1L : 0L);
                stmt.bindLong(34, value.canRecordBatteryCriticallyLow ? 1L : 0L);
                // Position 35 is the last placeholder; a 36th bind here would not match the 35
                // placeholders in the INSERT text.
                stmt.bindLong(35, value.timesTryLockUnlockJam);
            }
        };
        new EntityDeletionOrUpdateAdapter<Linka>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `linka_table` WHERE `lock_mac_address` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Linka value) {
                if (value.lock_mac_address == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.lock_mac_address);
                }
            }
        };
        // Update adapter: bind fills the SET values and then the WHERE key, and handleMultiple
        // runs the statement once per entity.
        this.__updateAdapterOfLinka = new EntityDeletionOrUpdateAdapter<Linka>(__db) {
            @Override
            public String createQuery() {
                // The row is found by the object's current lock_mac_address, and the same value is
                // written back into that column. So update cannot change a lock's MAC: an object
                // holding a new MAC matches no row and updates nothing. A null MAC gives WHERE
                // lock_mac_address = NULL, which is never true in SQL, so nothing changes. OR
                // ABORT makes a constraint clash, such as an id already taken, fail the statement
                // with an exception.
                return "UPDATE OR ABORT `linka_table` SET `id` = ?,`isConnected` = ?,`lock_address` = ?,`lock_mac_address` = ?,`lock_name` = ?,`fw_version` = ?,`pac` = ?,`actuations` = ?,`isLocked` = ?,`isLocking` = ?,`isUnlocking` = ?,`isUnlocked` = ?,`batteryPercent` = ?,`lockState` = ?,`authState` = ?,`isRecorded` = ?,`latitude` = ?,`longitude` = ?,`rssi` = ?,`tamperStatus` = ?,`temperature` = ?,`timestamp_locked` = ?,`timestamp_unlocked` = ?,`settings_audible_locking_unlocking` = ?,`settings_tamper_siren` = ?,`settings_auto_unlocking` = ?,`settings_passcode_is_set` = ?,`api_user_id` = ?,`access_key_admin_2` = ?,`v2_access_key_admin_2` = ?,`awaitsForAutoUnlocking` = ?,`canRecordStall` = ?,`canRecordBatteryLow` = ?,`canRecordBatteryCriticallyLow` = ?,`timesTryLockUnlockJam` = ? WHERE `lock_mac_address` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Linka value) {
                // Positions 1 to 35 repeat the insert binding exactly, in the order of the SET
                // list.
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.isConnected ? 1L : 0L);
                if (value.lock_address == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.lock_address);
                }
                // The MAC is bound twice: here as the SET value at position 4, and at position 36
                // as the WHERE key.
                if (value.lock_mac_address == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.lock_mac_address);
                }
                if (value.lock_name == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.lock_name);
                }
                if (value.fw_version == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.fw_version);
                }
                stmt.bindLong(7, value.pac);
                stmt.bindLong(8, value.actuations);
                stmt.bindLong(9, value.isLocked ? 1L : 0L);
                stmt.bindLong(10, value.isLocking ? 1L : 0L);
                stmt.bindLong(11, value.isUnlocking ? 1L : 0L);
                stmt.bindLong(12, value.isUnlocked ? 1L : 0L);
                stmt.bindLong(13, value.batteryPercent);
                stmt.bindLong(14, value.lockState);
                stmt.bindLong(15, value.authState);
                stmt.bindLong(16, value.isRecorded ? 1L : 0L);
                if (value.latitude == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.latitude);
                }
                if (value.longitude == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.longitude);
                }
                stmt.bindLong(19, value.rssi);
                stmt.bindLong(20, value.tamperStatus);
                // Placeholder count here is 35 SET values plus 1 WHERE key, 36 in all, so the last
                // bind must be position 36.
                stmt.bindDouble(21, value.temperature);
                if (value.timestamp_locked == null) {
                    stmt.bindNull(22);
                } else {
                    stmt.bindString(22, value.timestamp_locked);
                }
                if (value.timestamp_unlocked == null) {
                    stmt.bindNull(23);
                } else {
                    stmt.bindString(23, value.timestamp_unlocked);
                }
                stmt.bindLong(24, value.settings_audible_locking_unlocking ? 1L : 0L);
                stmt.bindLong(25, value.settings_tamper_siren ? 1L : 0L);
                stmt.bindLong(26, value.settings_auto_unlocking ? 1L : 0L);
                stmt.bindLong(27, value.settings_passcode_is_set ? 1L : 0L);
                if (value.api_user_id == null) {
                    stmt.bindNull(28);
                } else {
                    stmt.bindString(28, value.api_user_id);
                }
                if (value.getAccess_key_admin_2() == null) {
                    stmt.bindNull(29);
                } else {
                    stmt.bindString(29, value.getAccess_key_admin_2());
                }
                if (value.getV2_access_key_admin_2() == null) {
                    stmt.bindNull(30);
                } else {
                    stmt.bindString(30, value.getV2_access_key_admin_2());
                }
                stmt.bindLong(31, value.awaitsForAutoUnlocking ? 1L : 0L);
                stmt.bindLong(32, value.canRecordStall ? 1L : 0L);
                stmt.bindLong(33, value.canRecordBatteryLow ? 1L : 0L);
                stmt.bindLong(34, value.canRecordBatteryCriticallyLow ? 1L : 0L);
                stmt.bindLong(35, value.timesTryLockUnlockJam);
                // Position 36 fills the WHERE clause; it must stay the last bind because the WHERE
                // placeholder comes after the 35 SET placeholders in the SQL text.
                if (value.lock_mac_address == null) {
                    stmt.bindNull(36);
                } else {
                    stmt.bindString(36, value.lock_mac_address);
                }
            }
        };
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM linka_table";
                return _query;
            }
        };
    }

    @Override
    public void insert(Linka... linkas) {
        // One transaction covers the whole array, so several entities are committed together and
        // take a single journal write, not one per row.
        __db.beginTransaction();
        try {
            // Runs the bound INSERT OR IGNORE once per element; ignored rows raise no error, so
            // the caller cannot tell from this method which rows went in.
            __insertionAdapterOfLinka.insert(linkas);
            // Marking success before endTransaction makes it commit; if insert throws, this line
            // is skipped and endTransaction rolls back every row of the batch.
            __db.setTransactionSuccessful();
        } finally {
            // Always ends the transaction, so a failing batch does not leave the database locked
            // in an open transaction.
            __db.endTransaction();
        }
    }

    @Override
    public void update(Linka... linkas) {
        // Same transaction pattern as insert: all entities update together, or none do if one
        // fails.
        __db.beginTransaction();
        try {
            // handleMultiple binds and runs the UPDATE for each element in array order. The number
            // of changed rows it can report is dropped here, so update gives no sign when a MAC
            // matched nothing.
            __updateAdapterOfLinka.handleMultiple(linkas);
            // Reached only if no UPDATE threw; an OR ABORT failure on any element skips this line,
            // so the earlier updates in the batch roll back too.
            __db.setTransactionSuccessful();
        } finally {
            // Commits or rolls back according to whether setTransactionSuccessful ran.
            __db.endTransaction();
        }
    }

    @Override
    public List<Linka> getAll() {
        // Selects every row with no ORDER BY, so the list order is whatever SQLite returns and
        // should not be relied on.
        final String _sql = "SELECT * from linka_table";
        // Takes a query object from Room's shared pool with 0 bind arguments; it must be released
        // in the finally block to go back to the pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Runs the query at once and returns an open cursor, which this method owns until it
        // closes it.
        final Cursor _cursor = __db.query(_statement);
        try {
            // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow
            // throws IllegalArgumentException when a column is missing, so a table lacking any of
            // the 35 columns fails here, before any row is read.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfIsConnected = _cursor.getColumnIndexOrThrow("isConnected");
            final int _cursorIndexOfLockAddress = _cursor.getColumnIndexOrThrow("lock_address");
            final int _cursorIndexOfLockMacAddress = _cursor.getColumnIndexOrThrow("lock_mac_address");
            final int _cursorIndexOfLockName = _cursor.getColumnIndexOrThrow("lock_name");
            final int _cursorIndexOfFwVersion = _cursor.getColumnIndexOrThrow("fw_version");
            final int _cursorIndexOfPac = _cursor.getColumnIndexOrThrow("pac");
            final int _cursorIndexOfActuations = _cursor.getColumnIndexOrThrow("actuations");
            final int _cursorIndexOfIsLocked = _cursor.getColumnIndexOrThrow("isLocked");
            final int _cursorIndexOfIsLocking = _cursor.getColumnIndexOrThrow("isLocking");
            final int _cursorIndexOfIsUnlocking = _cursor.getColumnIndexOrThrow("isUnlocking");
            final int _cursorIndexOfIsUnlocked = _cursor.getColumnIndexOrThrow("isUnlocked");
            final int _cursorIndexOfBatteryPercent = _cursor.getColumnIndexOrThrow("batteryPercent");
            final int _cursorIndexOfLockState = _cursor.getColumnIndexOrThrow("lockState");
            final int _cursorIndexOfAuthState = _cursor.getColumnIndexOrThrow("authState");
            final int _cursorIndexOfIsRecorded = _cursor.getColumnIndexOrThrow("isRecorded");
            final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
            final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
            final int _cursorIndexOfRssi = _cursor.getColumnIndexOrThrow("rssi");
            final int _cursorIndexOfTamperStatus = _cursor.getColumnIndexOrThrow("tamperStatus");
            final int _cursorIndexOfTemperature = _cursor.getColumnIndexOrThrow("temperature");
            final int _cursorIndexOfTimestampLocked = _cursor.getColumnIndexOrThrow("timestamp_locked");
            final int _cursorIndexOfTimestampUnlocked = _cursor.getColumnIndexOrThrow("timestamp_unlocked");
            final int _cursorIndexOfSettingsAudibleLockingUnlocking = _cursor.getColumnIndexOrThrow("settings_audible_locking_unlocking");
            final int _cursorIndexOfSettingsTamperSiren = _cursor.getColumnIndexOrThrow("settings_tamper_siren");
            final int _cursorIndexOfSettingsAutoUnlocking = _cursor.getColumnIndexOrThrow("settings_auto_unlocking");
            final int _cursorIndexOfSettingsPasscodeIsSet = _cursor.getColumnIndexOrThrow("settings_passcode_is_set");
            final int _cursorIndexOfApiUserId = _cursor.getColumnIndexOrThrow("api_user_id");
            final int _cursorIndexOfAccessKeyAdmin2 = _cursor.getColumnIndexOrThrow("access_key_admin_2");
            final int _cursorIndexOfV2AccessKeyAdmin2 = _cursor.getColumnIndexOrThrow("v2_access_key_admin_2");
            final int _cursorIndexOfAwaitsForAutoUnlocking = _cursor.getColumnIndexOrThrow("awaitsForAutoUnlocking");
            final int _cursorIndexOfCanRecordStall = _cursor.getColumnIndexOrThrow("canRecordStall");
            final int _cursorIndexOfCanRecordBatteryLow = _cursor.getColumnIndexOrThrow("canRecordBatteryLow");
            final int _cursorIndexOfCanRecordBatteryCriticallyLow = _cursor.getColumnIndexOrThrow("canRecordBatteryCriticallyLow");
            final int _cursorIndexOfTimesTryLockUnlockJam = _cursor.getColumnIndexOrThrow("timesTryLockUnlockJam");
            // Sizes the list to the row count so it does not regrow; with an empty table the loop
            // never runs and an empty list, not null, is returned.
            final List<Linka> _result = new ArrayList<Linka>(_cursor.getCount());
            // moveToNext starts before the first row, so the first call moves to row 0 and it
            // returns false after the last row.
            while(_cursor.moveToNext()) {
                final Linka _item;
                _item = new Linka();
                // Each row gets a fresh Linka, so the returned objects share no state with each
                // other or with the cursor.
                _item.id = _cursor.getLong(_cursorIndexOfId);
                final int _tmp;
                // Flags are read as ints and compared with 0: a stored 1 gives true, a stored 0
                // gives false, and any other nonzero value also gives true.
                _tmp = _cursor.getInt(_cursorIndexOfIsConnected);
                _item.isConnected = _tmp != 0;
                // Text columns are copied with getString, so a SQL NULL stays a Java null in the
                // field.
                _item.lock_address = _cursor.getString(_cursorIndexOfLockAddress);
                _item.lock_mac_address = _cursor.getString(_cursorIndexOfLockMacAddress);
                _item.lock_name = _cursor.getString(_cursorIndexOfLockName);
                _item.fw_version = _cursor.getString(_cursorIndexOfFwVersion);
                _item.pac = _cursor.getInt(_cursorIndexOfPac);
                _item.actuations = _cursor.getLong(_cursorIndexOfActuations);
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfIsLocked);
                _item.isLocked = _tmp_1 != 0;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIsLocking);
                _item.isLocking = _tmp_2 != 0;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsUnlocking);
                _item.isUnlocking = _tmp_3 != 0;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfIsUnlocked);
                _item.isUnlocked = _tmp_4 != 0;
                _item.batteryPercent = _cursor.getInt(_cursorIndexOfBatteryPercent);
                _item.lockState = _cursor.getInt(_cursorIndexOfLockState);
                _item.authState = _cursor.getInt(_cursorIndexOfAuthState);
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfIsRecorded);
                _item.isRecorded = _tmp_5 != 0;
                _item.latitude = _cursor.getString(_cursorIndexOfLatitude);
                _item.longitude = _cursor.getString(_cursorIndexOfLongitude);
                _item.rssi = _cursor.getInt(_cursorIndexOfRssi);
                // tamperStatus is read as a long, matching bindLong on write, while rssi just
                // above it is read as an int.
                _item.tamperStatus = _cursor.getLong(_cursorIndexOfTamperStatus);
                // temperature is read back as a double, matching bindDouble on write.
                _item.temperature = _cursor.getDouble(_cursorIndexOfTemperature);
                _item.timestamp_locked = _cursor.getString(_cursorIndexOfTimestampLocked);
                _item.timestamp_unlocked = _cursor.getString(_cursorIndexOfTimestampUnlocked);
                final int _tmp_6;
                _tmp_6 = _cursor.getInt(_cursorIndexOfSettingsAudibleLockingUnlocking);
                _item.settings_audible_locking_unlocking = _tmp_6 != 0;
                final int _tmp_7;
                _tmp_7 = _cursor.getInt(_cursorIndexOfSettingsTamperSiren);
                _item.settings_tamper_siren = _tmp_7 != 0;
                final int _tmp_8;
                _tmp_8 = _cursor.getInt(_cursorIndexOfSettingsAutoUnlocking);
                _item.settings_auto_unlocking = _tmp_8 != 0;
                final int _tmp_9;
                _tmp_9 = _cursor.getInt(_cursorIndexOfSettingsPasscodeIsSet);
                _item.settings_passcode_is_set = _tmp_9 != 0;
                _item.api_user_id = _cursor.getString(_cursorIndexOfApiUserId);
                // These two columns go through the setters, mirroring the getters used when
                // binding.
                _item.setAccess_key_admin_2(_cursor.getString(_cursorIndexOfAccessKeyAdmin2));
                _item.setV2_access_key_admin_2(_cursor.getString(_cursorIndexOfV2AccessKeyAdmin2));
                final int _tmp_10;
                _tmp_10 = _cursor.getInt(_cursorIndexOfAwaitsForAutoUnlocking);
                _item.awaitsForAutoUnlocking = _tmp_10 != 0;
                final int _tmp_11;
                _tmp_11 = _cursor.getInt(_cursorIndexOfCanRecordStall);
                _item.canRecordStall = _tmp_11 != 0;
                final int _tmp_12;
                _tmp_12 = _cursor.getInt(_cursorIndexOfCanRecordBatteryLow);
                _item.canRecordBatteryLow = _tmp_12 != 0;
                final int _tmp_13;
                _tmp_13 = _cursor.getInt(_cursorIndexOfCanRecordBatteryCriticallyLow);
                _item.canRecordBatteryCriticallyLow = _tmp_13 != 0;
                _item.timesTryLockUnlockJam = _cursor.getInt(_cursorIndexOfTimesTryLockUnlockJam);
                _result.add(_item);
            }
            // Returned while the finally block still closes the cursor; the list holds plain
            // objects, so it stays usable after the cursor is closed.
            return _result;
        } finally {
            // The cursor is closed before the query goes back to the pool; this runs on return and
            // on any exception from the column lookups or reads.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Linka getByLockAddress(String lock_address) {
        // LIKE instead of = makes the match ignore ASCII letter case under SQLite's default rules,
        // and lets % and _ in the argument act as wildcards. For example, an argument of "%"
        // matches any non-null lock_address.
        final String _sql = "SELECT * from linka_table WHERE lock_address LIKE?";
        // Takes a pooled query with exactly 1 argument slot, for the single ? in the SQL.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null argument is bound as SQL NULL; lock_address LIKE NULL is never true, so the query
        // finds no row and the method returns null.
        if (lock_address == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, lock_address);
        }
        // Runs the query at once; the cursor must be closed in the finally block below.
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfIsConnected = _cursor.getColumnIndexOrThrow("isConnected");
            final int _cursorIndexOfLockAddress = _cursor.getColumnIndexOrThrow("lock_address");
            final int _cursorIndexOfLockMacAddress = _cursor.getColumnIndexOrThrow("lock_mac_address");
            final int _cursorIndexOfLockName = _cursor.getColumnIndexOrThrow("lock_name");
            final int _cursorIndexOfFwVersion = _cursor.getColumnIndexOrThrow("fw_version");
            final int _cursorIndexOfPac = _cursor.getColumnIndexOrThrow("pac");
            final int _cursorIndexOfActuations = _cursor.getColumnIndexOrThrow("actuations");
            final int _cursorIndexOfIsLocked = _cursor.getColumnIndexOrThrow("isLocked");
            final int _cursorIndexOfIsLocking = _cursor.getColumnIndexOrThrow("isLocking");
            final int _cursorIndexOfIsUnlocking = _cursor.getColumnIndexOrThrow("isUnlocking");
            final int _cursorIndexOfIsUnlocked = _cursor.getColumnIndexOrThrow("isUnlocked");
            final int _cursorIndexOfBatteryPercent = _cursor.getColumnIndexOrThrow("batteryPercent");
            final int _cursorIndexOfLockState = _cursor.getColumnIndexOrThrow("lockState");
            final int _cursorIndexOfAuthState = _cursor.getColumnIndexOrThrow("authState");
            final int _cursorIndexOfIsRecorded = _cursor.getColumnIndexOrThrow("isRecorded");
            final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
            final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
            final int _cursorIndexOfRssi = _cursor.getColumnIndexOrThrow("rssi");
            final int _cursorIndexOfTamperStatus = _cursor.getColumnIndexOrThrow("tamperStatus");
            final int _cursorIndexOfTemperature = _cursor.getColumnIndexOrThrow("temperature");
            final int _cursorIndexOfTimestampLocked = _cursor.getColumnIndexOrThrow("timestamp_locked");
            final int _cursorIndexOfTimestampUnlocked = _cursor.getColumnIndexOrThrow("timestamp_unlocked");
            final int _cursorIndexOfSettingsAudibleLockingUnlocking = _cursor.getColumnIndexOrThrow("settings_audible_locking_unlocking");
            final int _cursorIndexOfSettingsTamperSiren = _cursor.getColumnIndexOrThrow("settings_tamper_siren");
            final int _cursorIndexOfSettingsAutoUnlocking = _cursor.getColumnIndexOrThrow("settings_auto_unlocking");
            final int _cursorIndexOfSettingsPasscodeIsSet = _cursor.getColumnIndexOrThrow("settings_passcode_is_set");
            final int _cursorIndexOfApiUserId = _cursor.getColumnIndexOrThrow("api_user_id");
            final int _cursorIndexOfAccessKeyAdmin2 = _cursor.getColumnIndexOrThrow("access_key_admin_2");
            final int _cursorIndexOfV2AccessKeyAdmin2 = _cursor.getColumnIndexOrThrow("v2_access_key_admin_2");
            final int _cursorIndexOfAwaitsForAutoUnlocking = _cursor.getColumnIndexOrThrow("awaitsForAutoUnlocking");
            final int _cursorIndexOfCanRecordStall = _cursor.getColumnIndexOrThrow("canRecordStall");
            final int _cursorIndexOfCanRecordBatteryLow = _cursor.getColumnIndexOrThrow("canRecordBatteryLow");
            final int _cursorIndexOfCanRecordBatteryCriticallyLow = _cursor.getColumnIndexOrThrow("canRecordBatteryCriticallyLow");
            final int _cursorIndexOfTimesTryLockUnlockJam = _cursor.getColumnIndexOrThrow("timesTryLockUnlockJam");
            final Linka _result;
            // Only the first matching row is read. If several addresses match, say through case or
            // a wildcard, the rest are ignored, and with no ORDER BY which row comes first is not
            // fixed.
            if(_cursor.moveToFirst()) {
                _result = new Linka();
                _result.id = _cursor.getLong(_cursorIndexOfId);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsConnected);
                _result.isConnected = _tmp != 0;
                _result.lock_address = _cursor.getString(_cursorIndexOfLockAddress);
                _result.lock_mac_address = _cursor.getString(_cursorIndexOfLockMacAddress);
                _result.lock_name = _cursor.getString(_cursorIndexOfLockName);
                _result.fw_version = _cursor.getString(_cursorIndexOfFwVersion);
                _result.pac = _cursor.getInt(_cursorIndexOfPac);
                _result.actuations = _cursor.getLong(_cursorIndexOfActuations);
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfIsLocked);
                _result.isLocked = _tmp_1 != 0;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIsLocking);
                _result.isLocking = _tmp_2 != 0;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsUnlocking);
                _result.isUnlocking = _tmp_3 != 0;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfIsUnlocked);
                _result.isUnlocked = _tmp_4 != 0;
                _result.batteryPercent = _cursor.getInt(_cursorIndexOfBatteryPercent);
                _result.lockState = _cursor.getInt(_cursorIndexOfLockState);
                _result.authState = _cursor.getInt(_cursorIndexOfAuthState);
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfIsRecorded);
                _result.isRecorded = _tmp_5 != 0;
                _result.latitude = _cursor.getString(_cursorIndexOfLatitude);
                _result.longitude = _cursor.getString(_cursorIndexOfLongitude);
                _result.rssi = _cursor.getInt(_cursorIndexOfRssi);
                _result.tamperStatus = _cursor.getLong(_cursorIndexOfTamperStatus);
                _result.temperature = _cursor.getDouble(_cursorIndexOfTemperature);
                _result.timestamp_locked = _cursor.getString(_cursorIndexOfTimestampLocked);
                _result.timestamp_unlocked = _cursor.getString(_cursorIndexOfTimestampUnlocked);
                final int _tmp_6;
                _tmp_6 = _cursor.getInt(_cursorIndexOfSettingsAudibleLockingUnlocking);
                _result.settings_audible_locking_unlocking = _tmp_6 != 0;
                final int _tmp_7;
                _tmp_7 = _cursor.getInt(_cursorIndexOfSettingsTamperSiren);
                _result.settings_tamper_siren = _tmp_7 != 0;
                final int _tmp_8;
                _tmp_8 = _cursor.getInt(_cursorIndexOfSettingsAutoUnlocking);
                _result.settings_auto_unlocking = _tmp_8 != 0;
                final int _tmp_9;
                _tmp_9 = _cursor.getInt(_cursorIndexOfSettingsPasscodeIsSet);
                _result.settings_passcode_is_set = _tmp_9 != 0;
                _result.api_user_id = _cursor.getString(_cursorIndexOfApiUserId);
                _result.setAccess_key_admin_2(_cursor.getString(_cursorIndexOfAccessKeyAdmin2));
                _result.setV2_access_key_admin_2(_cursor.getString(_cursorIndexOfV2AccessKeyAdmin2));
                final int _tmp_10;
                _tmp_10 = _cursor.getInt(_cursorIndexOfAwaitsForAutoUnlocking);
                _result.awaitsForAutoUnlocking = _tmp_10 != 0;
                final int _tmp_11;
                _tmp_11 = _cursor.getInt(_cursorIndexOfCanRecordStall);
                _result.canRecordStall = _tmp_11 != 0;
                final int _tmp_12;
                _tmp_12 = _cursor.getInt(_cursorIndexOfCanRecordBatteryLow);
                _result.canRecordBatteryLow = _tmp_12 != 0;
                final int _tmp_13;
                _tmp_13 = _cursor.getInt(_cursorIndexOfCanRecordBatteryCriticallyLow);
                _result.canRecordBatteryCriticallyLow = _tmp_13 != 0;
                _result.timesTryLockUnlockJam = _cursor.getInt(_cursorIndexOfTimesTryLockUnlockJam);
            } else {
                // No matching row gives null rather than an exception, so callers must check the
                // result before using it.
                _result = null;
            }
            return _result;
        } finally {
            // Same cleanup order as getAll: close the cursor, then return the query to the pool,
            // on every exit path.
            _cursor.close();
            _statement.release();
        }
    }
}
