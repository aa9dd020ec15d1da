package com.pritazo.linkaapikit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.kit.KitWorld.until;

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket.LockState;
import com.pritazo.linkaapikit.module.model.Linka;
import com.pritazo.linkaapikit.module.widget.LockController;
import com.pritazo.linkaapikit.module.widget.LocksController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.kit.KitWorld;
import standin.kit.StandInLock;

/** A LockController drives a stand-in lock over GATT. */
@RunWith(RobolectricTestRunner.class)
public class LockControllerTest {

    static final String MAC = "C0:FF:EE:00:00:01";
    static final String ADMIN = "00112233445566778899aabbccddeeff";
    static final String MASTER = "ffeeddccbbaa99887766554433221100";

    KitWorld world;
    StandInLock lock;

    @Before
    public void setUp() throws Exception {
        world = new KitWorld();
        lock = new StandInLock(MAC).withKeys(ADMIN, MASTER).inRange();
        // Every test starts unlocked, so locksThenUnlocks sees both transitions and the wrong-key
        // test can show the state never moved.
        lock.state = LockState.UNLOCKED;
    }

    @After
    public void tearDown() {
        world.close();
    }

    LockController controller(String adminKey) {
        Linka linka = Linka.makeLinka(MAC, MAC, "LINKA 1");
        linka.setV2_access_key_admin_2(adminKey);
        LockController controller = new LockController(world.app, linka, null, LocksController.getInstance().lockBLEServiceProxy);
        controller.access_key_master_2 = MASTER;
        controller.DisableAutomaticDisconnect = true;
        controller.initialize();
        controller.doConnectDevice();
        return controller;
    }

    LockController connect() {
        LockController controller = controller(ADMIN);
        // Waits for both the connection and authState 2 before any command is issued; the
        // wrong-key test ends at authState 4 instead.
        until(() -> controller.getLinka().isConnected && controller.getLinka().authState == 2);
        return controller;
    }

    @Test
    public void locksThenUnlocks() {
        LockController controller = connect();
        controller.doLock();
        until(() -> controller.getLinka().isLocked);
        assertEquals(LockState.LOCKED, lock.state);
        controller.doUnlock();
        until(() -> controller.getLinka().isUnlocked);
        assertEquals(LockState.UNLOCKED, lock.state);
        // isCRCKeyMismatch stays false after a full lock and unlock round trip under the right
        // key.
        assertFalse(controller.isCRCKeyMismatch);
    }

    @Test
    public void writtenSettingsReadBack() {
        LockController controller = connect();
        // Two writes and two reads are queued back to back; waiting on pac alone is enough because
        // the PAC read is the last one queued.
        controller.doWriteAudioSetting(2);
        controller.doWritePAC(4321);
        controller.doReadAudioSetting();
        controller.doReadPAC();
        until(() -> controller.getLinka().pac == 4321);
        assertTrue(controller.getLinka().settings_audible_locking_unlocking);
        assertFalse(controller.getLinka().settings_tamper_siren);
        assertEquals(Long.valueOf(2), lock.settings.get(12));
    }

    @Test
    public void batteryFallingTo20PercentWarnsOnce() {
        LockController controller = connect();
        // The recording manager is swapped in after connecting, so only callbacks raised by the
        // battery change are counted.
        KitWorld.Callbacks callbacks = new KitWorld.Callbacks(LockController.LinkaBLECommunicationManager.class);
        controller.setCommunicationManager(callbacks.as(LockController.LinkaBLECommunicationManager.class));
        lock.battery = 20;
        // Three seconds lets repeated battery reports arrive; at 20 percent exactly one low
        // warning and no critical warning are expected.
        KitWorld.idle(3000);
        assertEquals(1, callbacks.received.stream().filter(call -> call.startsWith("onFetchLockBatteryLowWarning")).count());
        assertFalse(callbacks.has("onFetchLockBatteryCriticallyLowWarning"));
    }

    @Test
    public void commandUnderAWrongKeyIsRefusedAndReported() {
        LockController controller = controller(MASTER);
        // Waiting for the first refusal ensures the handshake has already failed before doLock is
        // sent.
        until(() -> controller.getLinka().isConnected && !lock.refused.isEmpty());
        controller.doLock();
        KitWorld.idle(3000);
        assertEquals(LockState.UNLOCKED, lock.state);
        assertTrue(lock.refused.stream().allMatch(refusal -> refusal.endsWith("bad key")));
        // The refusal must show in three places: the controller's lockLog, a log under the
        // LockController tag and authState 4.
        assertTrue(controller.lockLog.contains("refused UNKNOWN: bad key"));
        assertTrue(ShadowLog.getLogsForTag("LockController").stream().anyMatch(log -> log.msg.startsWith("Nak for command")));
        assertEquals(4, controller.getLinka().authState);
    }
}
