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

import standin.kit.KitWorld;
import standin.kit.StandInLock;

/** Issue 12: a LockController drives a stand-in lock over GATT. */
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
        lock.state = LockState.UNLOCKED;
    }

    @After
    public void tearDown() {
        world.close();
    }

    LockController connect(String adminKey) {
        Linka linka = Linka.makeLinka(MAC, MAC, "LINKA 1");
        linka.setV2_access_key_admin_2(adminKey);
        LockController controller = new LockController(world.app, linka, null, LocksController.getInstance().lockBLEServiceProxy);
        controller.access_key_master_2 = MASTER;
        controller.DisableAutomaticDisconnect = true;
        controller.initialize();
        controller.doConnectDevice();
        until(() -> linka.isConnected && linka.authState == 2);
        return controller;
    }

    @Test
    public void locksThenUnlocks() {
        LockController controller = connect(ADMIN);
        controller.doLock();
        until(() -> controller.getLinka().isLocked);
        assertEquals(LockState.LOCKED, lock.state);
        controller.doUnlock();
        until(() -> controller.getLinka().isUnlocked);
        assertEquals(LockState.UNLOCKED, lock.state);
        assertFalse(controller.isCRCKeyMismatch);
    }
}
