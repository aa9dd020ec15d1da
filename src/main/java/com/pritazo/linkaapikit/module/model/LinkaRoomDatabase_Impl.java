/*
 * Creates, opens and clears the SQLite database behind LinkaDao. createOpenHelper wires a
 * RoomOpenHelper that creates linka_table and stamps the identity hash when the file is created.
 * On each open it keeps the database and starts the invalidation tracker. dao() hands out a single
 * LinkaDao_Impl per database instance.
 */
package com.pritazo.linkaapikit.module.model;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

/**
 * LinkaRoomDatabase as Room generates it; Room.databaseBuilder loads this class by name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LinkaRoomDatabase_Impl extends LinkaRoomDatabase {

    // Written to room_master_table at creation and given to RoomOpenHelper as both the identity
    // and the legacy hash; Room compares it with the stored value when it opens an existing file.
    private static final String IDENTITY_HASH = "5f0c3a8e1d7b4c2a9e6f1b3d8c0a7e42";

    private volatile LinkaDao _linkaDao;

    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration config) {
        // Schema version 13: Room compares it with the file's version on open and asks for a
        // migration when they differ.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(13) {
            @Override
            public void createAllTables(@NonNull SupportSQLiteDatabase db) {
                // Columns mirror Linka's persisted fields. Booleans, ints and longs become INTEGER
                // NOT NULL, the double becomes REAL and Strings become nullable TEXT, with
                // lock_mac_address as the primary key.
                db.execSQL("CREATE TABLE IF NOT EXISTS `linka_table` (`id` INTEGER NOT NULL, `isConnected` INTEGER NOT NULL, `lock_address` TEXT, `lock_mac_address` TEXT NOT NULL, `lock_name` TEXT, `fw_version` TEXT, `pac` INTEGER NOT NULL, `actuations` INTEGER NOT NULL, `isLocked` INTEGER NOT NULL, `isLocking` INTEGER NOT NULL, `isUnlocking` INTEGER NOT NULL, `isUnlocked` INTEGER NOT NULL, `batteryPercent` INTEGER NOT NULL, `lockState` INTEGER NOT NULL, `authState` INTEGER NOT NULL, `isRecorded` INTEGER NOT NULL, `latitude` TEXT, `longitude` TEXT, `rssi` INTEGER NOT NULL, `tamperStatus` INTEGER NOT NULL, `temperature` REAL NOT NULL, `timestamp_locked` TEXT, `timestamp_unlocked` TEXT, `settings_audible_locking_unlocking` INTEGER NOT NULL, `settings_tamper_siren` INTEGER NOT NULL, `settings_auto_unlocking` INTEGER NOT NULL, `settings_passcode_is_set` INTEGER NOT NULL, `api_user_id` TEXT, `access_key_admin_2` TEXT, `v2_access_key_admin_2` TEXT, `awaitsForAutoUnlocking` INTEGER NOT NULL, `canRecordStall` INTEGER NOT NULL, `canRecordBatteryLow` INTEGER NOT NULL, `canRecordBatteryCriticallyLow` INTEGER NOT NULL, `timesTryLockUnlockJam` INTEGER NOT NULL, PRIMARY KEY(`lock_mac_address`))");
                db.execSQL(RoomMasterTable.CREATE_QUERY);
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
            }

            @Override
            public void dropAllTables(@NonNull SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `linka_table`");
            }

            @Override
            public void onCreate(@NonNull SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(@NonNull SupportSQLiteDatabase db) {
                // Keeps the open database for Room's queries and transactions before the tracker
                // starts watching it.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull SupportSQLiteDatabase db) {
                // Every existing schema is accepted without comparing its columns with Linka.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(_openCallback)
                .build();
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        // Tracks only linka_table, with no shadow tables or views.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, java.util.Set<String>>(0), "linka_table");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread unless the builder allowed main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `linka_table`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the delete commits, the WAL checkpoint moves its pages into the main file.
            // VACUUM, which runs only outside a transaction, then shrinks the file.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public LinkaDao dao() {
        // Double-checked creation: the volatile field lets the unsynchronized fast path see a
        // fully built DAO, and the second check under the lock stops two threads from building
        // two.
        if (_linkaDao != null) {
            return _linkaDao;
        }
        synchronized (this) {
            if (_linkaDao == null) {
                _linkaDao = new LinkaDao_Impl(this);
            }
            return _linkaDao;
        }
    }
}
