package com.pritazo.linkaapikit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.ParcelUuid;

import com.pritazo.linkaapikit.module.Lock.BLE.BluetoothLEDevice;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket.AuthState;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket.LockState;
import com.pritazo.linkaapikit.module.model.Linka;
import com.pritazo.linkaapikit.module.model.LinkaDao;
import com.pritazo.linkaapikit.module.model.LinkaRoomDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import app.bluetooth.BluetoothUuids;
import lockprotocol.KeyHashUtil;
import standin.kit.KitWorld;
import standin.kit.StandInLock;

/** Lock records, packets and the Room store. */
@RunWith(RobolectricTestRunner.class)
public class KitRecordsTest {

    KitWorld world;

    @Before
    public void setUp() throws Exception {
        world = new KitWorld();
    }

    @After
    public void tearDown() {
        world.close();
    }

    @Test
    public void roomKeepsLocksInItsFile() throws Exception {
        LinkaDao dao = LinkaRoomDatabase.getInstance(world.app).dao();
        Linka first = Linka.makeLinka("AA:00:00:00:00:01", "AA:00:00:00:00:01", "first");
        dao.insert(first, Linka.makeLinka("AA:00:00:00:00:02", "AA:00:00:00:00:02", "second"));
        first.batteryPercent = 42;
        first.setV2_access_key_admin_2("00112233445566778899aabbccddeeff");
        dao.update(first);
        // A second insert for the same address is ignored rather than replacing the row: the count
        // stays 2 and the name stays first.
        dao.insert(Linka.makeLinka("AA:00:00:00:00:01", "AA:00:00:00:00:01", "ignored"));

        world.close();
        // Closing and rebuilding the world drops in-memory state, so the reads below must come
        // from what Room stored.
        world = new KitWorld();
        LinkaDao reopened = LinkaRoomDatabase.getInstance(world.app).dao();
        assertEquals(2, reopened.getAll().size());
        // The lower-case address finds the upper-case row, so the lookup ignores case.
        Linka read = reopened.getByLockAddress("aa:00:00:00:00:01");
        assertEquals("first", read.lock_name);
        assertEquals(42, read.batteryPercent);
        assertEquals("00112233445566778899aabbccddeeff", read.getV2_access_key_admin_2());
        assertNull(reopened.getByLockAddress("AA:00:00:00:00:03"));
    }

    @Test
    public void linkaTakesStateAndBatteryFromStatus() {
        Linka linka = Linka.makeLinka("AA:00:00:00:00:01", "AA:00:00:00:00:01", "first");
        // The asserts expect LOCKED to be stored as 3, AUTHENTICATED as 2 and the third encode
        // argument as the battery percent.
        linka.updateFromStatusData(true, new LockStatusPacket(LockStatusPacket.encode(LockState.LOCKED, AuthState.AUTHENTICATED, 57, 3800, 0, 0, 3)));
        assertTrue(linka.isConnected && linka.isLocked && !linka.isUnlocked);
        assertEquals(3, linka.lockState);
        assertEquals(2, linka.authState);
        assertEquals(57, linka.batteryPercent);
    }

    @Test
    public void statusPacketDescribesItsReason() {
        // The last encode argument selects the reason text: 13 reads Stall here and 3 reads Limit
        // sw below.
        LockStatusPacket stall = new LockStatusPacket(LockStatusPacket.encode(LockState.UNLOCKED, AuthState.AUTHENTICATED, 80, 3900, 0, 0, 13));
        assertTrue(stall.toString().startsWith("Unlocked, reason Stall"));
        // 3900 reads back as 3.9, so the voltage argument is taken in thousandths.
        assertEquals(3.9, stall.GetBatteryVoltage(), 1e-9);
        assertTrue(new LockStatusPacket(LockStatusPacket.encode(LockState.LOCKED, AuthState.NONE, 80, 3900, 0, 0, 3))
                .toString().contains("Locked, reason Limit sw"));
    }

    @Test
    public void factoryMasterKeysHashToTheCrcsLockControllerKnows() {
        byte[] mk1 = KeyHashUtil.toBytes(StandInLock.FACTORY_MK1);
        byte[] mk2 = KeyHashUtil.toBytes(StandInLock.FACTORY_MK2);
        // These lines pin the CRC of each factory key string; changing either key or the crc
        // routine breaks these values.
        assertEquals(0x6e19, KeyHashUtil.crc(mk1, mk1.length));
        assertEquals(0x50b6, KeyHashUtil.crc(mk2, mk2.length));
    }

    @Test
    public void readsALockAdvert() {
        // An advert record with two structures; the asserts expect the bytes 0x34, 0x12 to read
        // little-endian as 0x1234.
        byte[] record = {0x02, 0x01, 0x06, 0x08, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xC3, 0x34, 0x12, 0x03, 0x55};
        BluetoothLEDevice.AdvData advert = new BluetoothLEDevice(null, -60, record, false).getAdvData();
        assertEquals((byte) 0xC3, advert.getPacketType());
        assertEquals(0x1234, advert.getQuickCommandCode());
        assertEquals(3, advert.getLockStatus().state);
        assertEquals(0x55, advert.getBatteryPercent());
        // A flags-only record carries no lock fields, so getAdvData returns null.
        assertNull(new BluetoothLEDevice(null, -60, new byte[]{0x02, 0x01, 0x06}, false).getAdvData());
    }

    @Test
    public void bluetoothUuidsReadsTwoFourAndSixteenBytes() {
        // Short UUIDs are little-endian and fill the base UUID's first field, so 0x0D, 0x18
        // becomes 0000180D.
        assertEquals(ParcelUuid.fromString("0000180D-0000-1000-8000-00805F9B34FB"), BluetoothUuids.toParcelUuid(new byte[]{0x0D, 0x18}));
        assertEquals(ParcelUuid.fromString("F2345678-0000-1000-8000-00805F9B34FB"),
                BluetoothUuids.toParcelUuid(new byte[]{0x78, 0x56, 0x34, (byte) 0xF2}));
        byte[] littleEndian = new byte[16];
        for (int i = 0; i < 16; i++) {
            littleEndian[i] = (byte) (0x10 + i);
        }
        // Sixteen bytes are reversed whole: bytes 0x10 to 0x1F read back from 1f down to 10.
        assertEquals(new ParcelUuid(UUID.fromString("1f1e1d1c-1b1a-1918-1716-151413121110")), BluetoothUuids.toParcelUuid(littleEndian));
        assertThrows(IllegalArgumentException.class, () -> BluetoothUuids.toParcelUuid(new byte[3]));
    }
}
