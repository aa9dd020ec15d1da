/*
 * Tests BleLockBundle with no Bluetooth link. Commands are queued on bundle.queue and pulled out
 * as sealed frames with nextFrame, whose argument becomes the frame's counter. Each frame is then
 * opened with LockCommandUtil.open to check its key id, command, index and value. A key switch
 * queues a USE_KEY frame, so the commands after it travel under the new key. The second test feeds
 * context packets to updateContext to see when it reports a change.
 */
package com.pritazo.linkaapikit.module.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockCommandUtil;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockCommandUtil.Command;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockContextPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A lock's bundle queues its commands and follows the lock's counter. */
@RunWith(RobolectricTestRunner.class)
public class BleLockBundleTest {

    static final byte[] ADMIN = LockCommandUtil.parseKey("00112233445566778899aabbccddeeff");
    static final byte[] MASTER = LockCommandUtil.parseKey("ffeeddccbbaa99887766554433221100");

    @Test
    public void queuesCommandsUnderTheirKeys() {
        BleLockBundle bundle = new BleLockBundle();
        bundle.setKey(ADMIN, LockCommandUtil.ADMIN_KEY_ID, LockCommandUtil.Privilege.PRIV_ADMIN);
        bundle.queue.queueCommand(Command.LOCK, 0, 0);
        // Switching keys mid-queue puts a USE_KEY frame ahead of the next command, so three frames
        // come out: LOCK, USE_KEY and SETTING_WRITE.
        bundle.enqueueWrite(MASTER, bundle.queue.getMasterKeyId(), LockCommandUtil.Privilege.PRIV_ADMIN);
        bundle.queue.queueCommand(Command.SETTING_WRITE, 17, 300);

        byte[] lock = bundle.queue.nextFrame(7);
        // The first byte carries the key id, and open returns null when the frame does not open
        // with the given key.
        assertEquals(LockCommandUtil.ADMIN_KEY_ID, lock[0]);
        assertNull(LockCommandUtil.open(MASTER, lock));
        byte[] block = LockCommandUtil.open(ADMIN, lock);
        assertEquals(Command.LOCK, Command.of(block[LockCommandUtil.BLOCK_COMMAND]));
        assertEquals(7, LockCommandUtil.getLE(block, LockCommandUtil.BLOCK_COUNTER, 4));

        byte[] useKey = bundle.queue.nextFrame(8);
        assertEquals(LockCommandUtil.MASTER_KEY_ID, useKey[0]);
        assertEquals(Command.USE_KEY, Command.of(LockCommandUtil.open(MASTER, useKey)[LockCommandUtil.BLOCK_COMMAND]));
        // The setting frame carries index 17 and an 8-byte little-endian value of 300.
        byte[] setting = LockCommandUtil.open(MASTER, bundle.queue.nextFrame(9));
        assertEquals(17, setting[LockCommandUtil.BLOCK_INDEX]);
        assertEquals(300, LockCommandUtil.getLE(setting, LockCommandUtil.BLOCK_VALUE, 8));
        // Once the queue is drained, nextFrame returns null.
        assertNull(bundle.queue.nextFrame(10));

        // The admin packet is sealed under key id 0 and opens with the second key passed.
        bundle.sendAdminPacket("0102030405060708090a0b0c0d0e0f10", "117b52bba3f96e24fef2f565eb23b43a", true);
        byte[] origin = bundle.queue.nextFrame(11);
        assertEquals(0, origin[0]);
        assertNotNull(LockCommandUtil.open(LockCommandUtil.parseKey("117b52bba3f96e24fef2f565eb23b43a"), origin));
    }

    @Test
    public void tracksTheContextCounter() {
        BleLockBundle bundle = new BleLockBundle();
        // The first packet only seeds counter 5 and returns false, and counter 6 then returns
        // true.
        assertFalse(bundle.updateContext(new LockContextPacket(LockContextPacket.encode(5, 0, 0, 3))));
        assertTrue(bundle.updateContext(new LockContextPacket(LockContextPacket.encode(6, 0, 0, 3))));
        // Repeats of counter 6 return false until the third repeat, which returns true again while
        // the stored counter stays 6.
        assertFalse(bundle.updateContext(new LockContextPacket(LockContextPacket.encode(6, 0, 0, 3))));
        assertFalse(bundle.updateContext(new LockContextPacket(LockContextPacket.encode(6, 0, 0, 3))));
        assertTrue("three unchanged packets free the queue", bundle.updateContext(new LockContextPacket(LockContextPacket.encode(6, 0, 0, 3))));
        assertEquals(6, bundle.contextPacket.getCounter());
    }
}
