package com.pritazo.linkaapikit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.kit.KitWorld.until;

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockCommandUtil;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket.LockState;
import com.pritazo.linkaapikit.module.model.LinkaRoomDatabase;
import com.pritazo.linkaapikit.module.model.LockConnectionService;
import com.pritazo.linkaapikit.module.model.RevocationController;
import com.pritazo.linkaapikit.module.widget.LocksController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.kit.KitWorld;
import standin.kit.MerchantServer;
import standin.kit.StandInLock;

/** Lock sessions of an app, on the stand-in lock and the merchant server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LockConnectionServiceTest {

    static final String MAC = "C0:FF:EE:00:00:01";
    static final String OTHER_MAC = "C0:FF:EE:00:00:02";
    /**
     * Each is 32 hex digits; registered() gives them to both the server record and the lock.
     */
    static final String ADMIN = "00112233445566778899aabbccddeeff";
    static final String MASTER = "ffeeddccbbaa99887766554433221100";

    KitWorld world;
    /**
     * Every callback interface handed to the service is a view of this one recorder, so has() sees
     * all of their calls.
     */
    KitWorld.Callbacks callbacks = new KitWorld.Callbacks(LockConnectionService.SuccessCallbacks.class,
            LockConnectionService.ErrorCallbacks.class, LockConnectionService.LockStatusCallback.class,
            LockConnectionService.KeyfobCallback.class, RevocationController.FactoryResetDelegate.class);
    LockConnectionService service;
    StandInLock lock;

    @Before
    public void setUp() throws Exception {
        world = new KitWorld();
        service = new LockConnectionService(world.app, callbacks.as(LockConnectionService.SuccessCallbacks.class),
                callbacks.as(LockConnectionService.ErrorCallbacks.class));
        service.setLockStatusCallback(callbacks.as(LockConnectionService.LockStatusCallback.class));
        // The lock starts in range; tests that need it unlocked set its state themselves.
        lock = new StandInLock(MAC).inRange();
    }

    @After
    public void tearDown() {
        world.close();
    }

    void registered() {
        // The record uses merchant-a, as in the other tests; lock number 7 is the number
        // lockByLockNumberLocks looks up.
        MerchantServer.Lock record = world.server.addLock(MAC, "merchant-a", 7);
        record.adminKey = ADMIN;
        record.masterKey = MASTER;
        record.registered = true;
        // Giving the lock the server's keys makes it look already paired.
        lock.withKeys(ADMIN, MASTER);
    }

    void queryConnected() {
        service.setLinkaMacAddress(MAC);
        assertTrue(service.query());
        // Waits until the lock is connected and authenticated (authState 2), so later commands
        // don't race the handshake.
        until(() -> service.checkIsConnected() && LocksController.currentLockController.getLinka().authState == 2);
    }

    @Test
    public void unlockByMacPairsAFactoryLockAndUnlocks() {
        MerchantServer.Lock record = world.server.addLock(MAC, "merchant-a", 7);
        // The lower-case address must still match the server record.
        service.setLinkaMacAddress(MAC.toLowerCase());
        assertTrue(service.doUnlock());
        until(() -> callbacks.has("onUnlock"));
        assertEquals(LockState.UNLOCKED, lock.state);
        assertTrue(record.registered);
        // Pairing writes the server's new keys into the lock's admin and master slots.
        assertArrayEquals(LockCommandUtil.parseKey(record.adminKey), lock.keys[LockCommandUtil.ADMIN_KEY_ID]);
        assertArrayEquals(LockCommandUtil.parseKey(record.masterKey), lock.keys[LockCommandUtil.MASTER_KEY_ID]);
        assertTrue(callbacks.has("onPairingSuccess"));
        // The activity report can arrive after onUnlock, so it gets its own wait.
        until(() -> world.server.activities.stream().anyMatch(a -> a.get("linka_activity_status").getAsInt() == 5));
    }

    @Test
    public void lockByLockNumberLocks() {
        registered();
        lock.state = LockState.UNLOCKED;
        // Only the lock number is given; the service must resolve it to MAC through the server.
        service.setLinkaLockNumber("7");
        assertTrue(service.doLock());
        until(() -> callbacks.has("onLock"));
        assertEquals(LockState.LOCKED, lock.state);
        // The resolved lock is saved in the Room store under its MAC.
        assertEquals(MAC, LinkaRoomDatabase.getInstance(world.app).dao().getAll().get(0).lock_mac_address);
    }

    @Test
    public void unlockAskedDuringALockAttemptIsRefusedAndTheLockLocks() {
        registered();
        lock.state = LockState.UNLOCKED;
        service.setLinkaMacAddress(MAC);
        assertTrue(service.doLock());
        // A second command while the lock attempt is running is refused at once.
        assertFalse(service.doUnlock());
        until(() -> callbacks.has("onLock") || callbacks.has("onUnlock"));
        assertTrue(callbacks.has("onLock"));
        assertEquals(LockState.LOCKED, lock.state);
    }

    @Test
    public void attemptAfterADisconnectDuringPairingIsNotEndedByTheEarlierTimeout() {
        world.server.addLock(MAC, "merchant-a", 7);
        MerchantServer.Lock other = world.server.addLock(OTHER_MAC, "merchant-a", 8);
        other.adminKey = ADMIN;
        other.masterKey = MASTER;
        other.registered = true;
        service.setLinkaMacAddress(OTHER_MAC);
        // Starts an unlock of the already registered other lock, then cuts it off with a
        // disconnect.
        service.doUnlock();
        service.onDisconnect();
        KitWorld.idle(14000);
        service.setLinkaMacAddress(MAC);
        // This second attempt must pair MAC from its factory state.
        assertTrue(service.doUnlock());
        until(() -> callbacks.has("onUnlock") || callbacks.has("pairTimeout"));
        // A pairTimeout here could only come from the abandoned first attempt.
        assertFalse(callbacks.has("pairTimeout"));
    }

    @Test
    public void queryReportsBatteryAndState() {
        registered();
        lock.battery = 55;
        service.setLinkaMacAddress(MAC);
        service.query();
        // 55 reaches onBatteryPercent; the lock was never unlocked, so the query reports locked.
        until(() -> callbacks.has("onQueryLocked") && callbacks.has("onBatteryPercent[55]"));
        assertFalse(callbacks.has("onQueryUnlocked"));
    }

    @Test
    public void writtenSettingIsReadBack() {
        registered();
        // The setting is given before any connection exists, so this checks that it is written
        // once connected and then read back.
        service.setWrite_setting_locked_sleep(900);
        queryConnected();
        service.doRead_setting_lock_sleep();
        until(() -> callbacks.has("onReadSettingLockedSleep[900]"));
    }

    @Test
    public void assignedKeyfobIsWrittenToTheLockAndTheServer() {
        registered();
        MerchantServer.Keyfob keyfob = new MerchantServer.Keyfob();
        keyfob.uuid = "12345678-9abc-def0-0011-223344556677";
        keyfob.major = 7;
        keyfob.minor = 9;
        // The server keys the fob by its colon-separated address, while assignKeyfob below
        // receives it without colons.
        world.server.keyfobs.put("A1:B2:C3:D4:E5:F6", keyfob);
        queryConnected();
        service.assignKeyfob("A1B2C3D4E5F6", callbacks.as(LockConnectionService.KeyfobCallback.class));
        until(() -> callbacks.has("onSuccess") && MAC.equals(keyfob.assignedTo));
        // The asserts expect setting 97 to hold the fob address as a number, 99 the first eight
        // bytes of its uuid and 101 its minor 9.
        assertEquals(Long.valueOf(0xA1B2C3D4E5F6L), lock.settings.get(97));
        assertEquals(Long.valueOf(0x123456789abcdef0L), lock.settings.get(99));
        assertEquals(Long.valueOf(9), lock.settings.get(101));
    }

    @Test
    public void factoryResetClearsTheLocksKeys() {
        registered();
        lock.state = LockState.UNLOCKED;
        queryConnected();
        until(() -> LocksController.currentLockController.getLinka().isUnlocked);
        service.factoryResetDevice(callbacks.as(RevocationController.FactoryResetDelegate.class));
        until(() -> callbacks.has("onFactoryResetComplete"));
        // The reset returns the lock to its factory keys and ends the connection.
        assertTrue(lock.hasFactoryKeys());
        assertFalse(service.checkIsConnected());
    }

    @Test
    public void lockOfAnotherMerchantEndsInTheErrorCallback() {
        world.server.addLock(MAC, "merchant-b", 8);
        service.setLinkaMacAddress(MAC);
        service.doUnlock();
        until(() -> callbacks.has("errorMacAddress"));
        // The error text arrives in brackets, and the lock is never unlocked.
        assertTrue(callbacks.has("errorMacAddress[Lock owned by another merchant]"));
        assertEquals(LockState.LOCKED, lock.state);
    }

    @Test
    public void lockTheServerDoesNotKnowEndsInUnableToFindLock() {
        service.setLinkaMacAddress(MAC);
        service.doUnlock();
        until(() -> callbacks.has("errorMacAddress"));
        assertTrue(callbacks.has("errorMacAddress[Unable to find Lock]"));
        // A missing record must not be reported as an internet failure.
        assertFalse(callbacks.has("errorInternetOff"));
    }

    @Test
    public void unlockJamIsRecordedAndReportedAsALockJam() {
        registered();
        lock.jammed = true;
        service.setLinkaMacAddress(MAC);
        service.doUnlock();
        until(() -> callbacks.has("errorLockJam"));
        // The jam also reaches the server as an error with code 4 and an activity with status 14;
        // both arrive after errorLockJam, so the error gets its own wait.
        until(() -> world.server.errors.stream().anyMatch(e -> e.get("code").getAsInt() == 4));
        assertTrue(world.server.activities.stream().anyMatch(a -> a.get("linka_activity_status").getAsInt() == 14));
    }
}
