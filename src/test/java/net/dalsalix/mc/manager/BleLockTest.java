/*
 * Runs the BLE side of the lock manager against locks that BleLockStandIn advertises.
 * BleLockScannerImpl is watched as locks appear and vanish, BleLockCommunicatorImpl runs TLCP
 * commands on a lock reached by address, and the lower layers are checked one by one: parsing
 * advertising data, scans blocked by permissions, device connects, GATT notifications and the
 * transport's hello exchange. The helper and the service UUID read from the app's string resources
 * are shared by all tests.
 */
package net.dalsalix.mc.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import android.util.Base64;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.model.BleLock;
import com.zallevo.mobile.tlcp.TlcpConnection;
import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.dalsalix.mc.ble.AsyncIoConnection;
import net.dalsalix.mc.ble.BleAdvertisingUtils;
import net.dalsalix.mc.ble.GenericAsyncBluetoothDevice;
import net.dalsalix.mc.ble.TkBleIoConnectionAdapter;
import net.dalsalix.mc.ble.TkBleTransport;
import net.dalsalix.mc.common.R;
import net.dalsalix.mc.model.HashAlgorithm;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.CommandCodec;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.ExecuteCustomUnauthenticatedCommandCommand;
import net.dalsalix.mc.tlcp.model.GetPublicStateCommand;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.utils.ObserverSubject;
import standin.ble.BleLockStandIn;
import standin.lock.LockStandIn;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class BleLockTest {

    private static final String ADDRESS_A = "AA:BB:CC:DD:EE:01";
    private static final String ADDRESS_B = "AA:BB:CC:DD:EE:02";
    private static final byte[] LOCK_A = CodecUtils.fromPureLockIdStr("0A1B2C3D");
    private static final byte[] LOCK_B = CodecUtils.fromPureLockIdStr("0A1B2C3E");

    private final String serviceUuid = RuntimeEnvironment.getApplication().getString(R.string.tk_ble_service_uuid);
    private final BleLockManagerHelper helper = new BleLockManagerHelperOSImpl(RuntimeEnvironment.getApplication());

    /**
     * Serializes the command with a codec for the protocol version in the session's public state,
     * so it needs a connected session, and sends it as a single Command record; the first entity
     * of the answer is taken as the Response.
     */
    private static Promise<Response> run(TlcpConnection connection, Command command) {
        byte[] encoded = CodecUtils.Serialize(new CommandCodec(connection.getSession().getPublicState().getProtocolVersion()), command);
        return connection.transceiveAsync(Collections.singletonList(new TapkeyRecord(RecordType.Command, encoded)), null, CancellationTokens.None)
                .continueOnUi(entities -> (Response) entities.get(0));
    }

    /**
     * Connects, sends a custom unauthenticated command carrying 300 zero bytes, checks that 300
     * bytes come back, then asks for the public state; each step waits for the one before, so the
     * lock's log lists them in this order.
     */
    private static final Func1<TlcpConnection, Promise<PublicState>, RuntimeException> CUSTOM_THEN_STATE = connection ->
            connection.connectAsync(CancellationTokens.None)
                    .continueAsyncOnUi(connected -> run(connection, new ExecuteCustomUnauthenticatedCommandCommand(null, 7, 1, new byte[300])))
                    .continueAsyncOnUi(custom -> {
                        assertEquals(300, ((byte[]) custom.getExtraData()).length);
                        return run(connection, new GetPublicStateCommand(null));
                    })
                    .continueOnUi(state -> (PublicState) state.getExtraData());

    @Test
    public void scanSeesAdvertisingLocksAndLosesOneThatStops() {
        BleLockStandIn.advertise(ADDRESS_A, LockStandIn.withNewKey(LOCK_A, HashAlgorithm.Cmac8));
        BleLockStandIn lockB = BleLockStandIn.advertise(ADDRESS_B, LockStandIn.withNewKey(LOCK_B, HashAlgorithm.Cmac8));
        BleLockScannerImpl scanner = new BleLockScannerImpl(helper, serviceUuid);
        PromiseSource<Void> bothSeen = new PromiseSource<>();
        PromiseSource<Void> oneLost = new PromiseSource<>();
        scanner.getLocksChangedObservable().addObserver((Map<String, BleLock> locks) -> {
            // Two locks in the map means both advertisements were seen at once.
            if (locks.size() == 2) {
                bothSeen.trySetResult(null);
            } else if (locks.size() == 1 && bothSeen.getPromise().getResult() != null) {
                oneLost.trySetResult(null);
            }
        });

        // The scan runs until this registration is closed.
        ObserverRegistration scan = scanner.startForegroundScan();
        Await.result(bothSeen.getPromise());

        assertEquals(ADDRESS_A, scanner.getLock(LOCK_A).getBluetoothAddress());
        // getLock finds a lock both by its raw id bytes and by the Base64 text of the same bytes.
        assertEquals(ADDRESS_B, scanner.getLock(Base64.encodeToString(LOCK_B, Base64.NO_WRAP)).getBluetoothAddress());
        assertTrue(scanner.isLockNearby(LOCK_B, -70));
        // With a threshold the answer depends on signal strength: the advertised lock counts as
        // nearby for -70 but not for -50.
        assertFalse(scanner.isLockNearby(LOCK_B, -50));

        lockB.stopAdvertising();
        Await.result(oneLost.getPromise());

        // Once its advertising stops, lock B leaves the map and only A's address stays.
        assertEquals(Collections.singleton(ADDRESS_A), scanner.getLocks().keySet());
        assertFalse(scanner.isLockNearby(LOCK_B));
        scan.close();
    }

    @Test
    public void commandRunsOnTheLockOverGatt() {
        LockStandIn lock = LockStandIn.withNewKey(LOCK_A, HashAlgorithm.Cmac8);
        // Lock mode 1 is set first so the returned public state can be checked to report it.
        lock.setLockMode(1);
        BleLockStandIn.advertise(ADDRESS_A, lock);
        BleLockCommunicatorImpl communicator = new BleLockCommunicatorImpl(new ServerClock(), helper, serviceUuid);

        PublicState state = Await.result(communicator.executeCommandAsync(ADDRESS_A,
                Base64.encodeToString(LOCK_A, Base64.NO_WRAP), CUSTOM_THEN_STATE, CancellationTokens.None));

        assertArrayEquals(LOCK_A, state.getId());
        assertEquals(1, state.getLockMode());
        // The lock logs the custom command's data in hex, so 300 zero bytes show as 600 zeros.
        assertEquals(Arrays.asList("Custom 7/1 " + "00".repeat(300), "GetPublicState"), lock.getExecuted());
    }

    @Test
    public void unexpectedLockFailsWithoutRunningTheCommand() {
        LockStandIn lock = LockStandIn.withNewKey(LOCK_A, HashAlgorithm.Cmac8);
        BleLockStandIn.advertise(ADDRESS_A, lock);
        BleLockCommunicatorImpl communicator = new BleLockCommunicatorImpl(new ServerClock(), helper, serviceUuid);

        // The lock at ADDRESS_A has id LOCK_A, while LOCK_B is asked for.
        Exception e = Await.failure(communicator.executeCommandAsync(ADDRESS_A,
                Base64.encodeToString(LOCK_B, Base64.NO_WRAP), CUSTOM_THEN_STATE, CancellationTokens.None));

        assertTrue(e instanceof IllegalStateException);
        // The lock's log stays empty, so the id mismatch is caught before any command reaches it.
        assertEquals(Collections.emptyList(), lock.getExecuted());
    }

    @Test
    public void manufacturerDataAfterAShortManufacturerEntryIsRead() {
        // Advertising data is a run of length, type, data entries: the first has length 3 and type
        // 0xFF, so only two data bytes; the next starts four bytes in, with length 5, type 0xFF
        // and data FF FF 01 0A.
        byte[] advertising = { 3, (byte) 0xFF, 0x59, 0x00, 5, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 1, 0x0A };

        Iterator<byte[]> items = BleAdvertisingUtils.getManufacturerSpecificDataFromAdvertising(advertising).iterator();

        // Only the bytes after the second entry's two leading data bytes come back, and the short
        // first entry yields no item.
        assertArrayEquals(new byte[] { 1, 0x0A }, items.next());
        assertFalse(items.hasNext());
    }

    @Test
    public void scanWithoutLocationPermissionFailsToStart() {
        BleLockStandIn.enableBluetooth();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        try {
            // With Bluetooth on and coarse location denied, starting a scan throws at once instead
            // of returning a registration.
            new BleLockScannerImpl(helper, serviceUuid).startForegroundScan();
            fail();
        } catch (TkException expected) {
            assertEquals("PermissionDenied", expected.getErrorCode());
        }
    }

    @Test
    public void scanWaitingForBluetoothOutlivesItComingOnWithoutLocationPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With Bluetooth off, starting does not throw even though the permission is denied.
        ObserverRegistration scan = new BleLockScannerImpl(helper, serviceUuid).startForegroundScan();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Idling the main looper delivers the state broadcast; the test passes if handling
        // Bluetooth coming on does not throw while the permission is still missing.
        shadowOf(Looper.getMainLooper()).idle();
        scan.close();
    }

    @Test
    public void connectThatCouldNotStartLeavesTheDeviceFreeForTheNext() {
        BleLockStandIn.advertise(ADDRESS_A, LockStandIn.withNewKey(LOCK_A, HashAlgorithm.Cmac8));
        // The first connect fails: the device throws SecurityException and BLUETOOTH_CONNECT is
        // denied.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS_A)).setShouldThrowSecurityExceptions(true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        GenericAsyncBluetoothDevice device = helper.getGenericAsyncBluetoothDeviceByAddress(ADDRESS_A);

        assertTrue(Await.failure(device.connectAsync()) instanceof SecurityException);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // After the grant a second connect on the same device object succeeds, so the failed
        // attempt did not keep the device busy.
        Await.result(device.connectAsync());
        Await.result(device.disconnectAsync());
    }

    @Test
    public void notificationsReachAnAdapterGivenUppercaseUuids() {
        BleLockStandIn.advertise(ADDRESS_A, LockStandIn.withNewKey(LOCK_A, HashAlgorithm.Cmac8));
        String uuid = serviceUuid.toUpperCase();
        // Characteristic UUIDs are made by replacing the characters at index 4 to 7 of the
        // upper-cased service UUID, so a service UUID starting ABCD1234 gives ones starting
        // ABCD0003 and ABCD0002.
        TkBleIoConnectionAdapter adapter = new TkBleIoConnectionAdapter(helper.getGenericAsyncBluetoothDeviceByAddress(ADDRESS_A),
                uuid, uuid.substring(0, 4) + "0003" + uuid.substring(8), uuid.substring(0, 4) + "0002" + uuid.substring(8));
        PromiseSource<byte[]> received = new PromiseSource<>();
        adapter.getOnDataReceived().addObserver(received::trySetResult);

        Await.result(adapter.connectAsync(CancellationTokens.None));
        Await.result(adapter.transmitAsync(new byte[] { 1, 2, (byte) 0xFF, (byte) 0xFF, 34, (byte) 0x82, (byte) 0xFF }, CancellationTokens.None));

        // The first data received after the write is seven bytes long.
        assertEquals(7, Await.result(received.getPromise()).length);
        Await.result(adapter.closeAsync());
    }

    @Test
    public void helloIsSentAgainWhenTheFirstReplyIsNoHello() {
        ObserverSubject<byte[]> received = new ObserverSubject<>();
        // The three-byte reply comes first and is not the hello answer the transport waits for.
        List<byte[]> replies = new ArrayList<>(Arrays.asList(new byte[] { 1, 2, 3 }, new byte[] { 1, 2, 80, 0, 16, 0, (byte) 0xFF }));
        AsyncIoConnection peer = new AsyncIoConnection() {
            public Promise<Void> connectAsync(CancellationToken ct) { return Async.first(); }
            public Promise<Void> closeAsync() { return Async.first(); }
            // Each transmit hands the next queued reply to the observers before returning, until
            // both are used.
            public Promise<Void> transmitAsync(byte[] data, CancellationToken ct) {
                if (!replies.isEmpty()) {
                    received.invoke(replies.remove(0));
                }
                return Async.first();
            }
            public int getMaxFrameSize() { return 77; }
            public Observable<Void> getOnConnectionLost() { return new ObserverSubject<Void>().getObservable(); }
            public Observable<byte[]> getOnDataReceived() { return received.getObservable(); }
        };

        Await.result(new TkBleTransport(peer, 34).connectAsync(CancellationTokens.None));
        // Both replies were consumed, so the transport sent its hello at least twice.
        assertTrue(replies.isEmpty());
    }
}
