package net.dalsalix.mc.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;
import com.zallevo.mobile.model.BleLock;
import com.zallevo.mobile.tlcp.TlcpConnection;
import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    private static Promise<Response> run(TlcpConnection connection, Command command) {
        byte[] encoded = CodecUtils.Serialize(new CommandCodec(connection.getSession().getPublicState().getProtocolVersion()), command);
        return connection.transceiveAsync(Collections.singletonList(new TapkeyRecord(RecordType.Command, encoded)), null, CancellationTokens.None)
                .continueOnUi(entities -> (Response) entities.get(0));
    }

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
            if (locks.size() == 2) {
                bothSeen.trySetResult(null);
            } else if (locks.size() == 1 && bothSeen.getPromise().getResult() != null) {
                oneLost.trySetResult(null);
            }
        });

        ObserverRegistration scan = scanner.startForegroundScan();
        Await.result(bothSeen.getPromise());

        assertEquals(ADDRESS_A, scanner.getLock(LOCK_A).getBluetoothAddress());
        assertEquals(ADDRESS_B, scanner.getLock(Base64.encodeToString(LOCK_B, Base64.NO_WRAP)).getBluetoothAddress());
        assertTrue(scanner.isLockNearby(LOCK_B, -70));
        assertFalse(scanner.isLockNearby(LOCK_B, -50));

        lockB.stopAdvertising();
        Await.result(oneLost.getPromise());

        assertEquals(Collections.singleton(ADDRESS_A), scanner.getLocks().keySet());
        assertFalse(scanner.isLockNearby(LOCK_B));
        scan.close();
    }

    @Test
    public void commandRunsOnTheLockOverGatt() {
        LockStandIn lock = LockStandIn.withNewKey(LOCK_A, HashAlgorithm.Cmac8);
        lock.setLockMode(1);
        BleLockStandIn.advertise(ADDRESS_A, lock);
        BleLockCommunicatorImpl communicator = new BleLockCommunicatorImpl(new ServerClock(), helper, serviceUuid);

        PublicState state = Await.result(communicator.executeCommandAsync(ADDRESS_A,
                Base64.encodeToString(LOCK_A, Base64.NO_WRAP), CUSTOM_THEN_STATE, CancellationTokens.None));

        assertArrayEquals(LOCK_A, state.getId());
        assertEquals(1, state.getLockMode());
        assertEquals(Arrays.asList("Custom 7/1 " + "00".repeat(300), "GetPublicState"), lock.getExecuted());
    }

    @Test
    public void unexpectedLockFailsWithoutRunningTheCommand() {
        LockStandIn lock = LockStandIn.withNewKey(LOCK_A, HashAlgorithm.Cmac8);
        BleLockStandIn.advertise(ADDRESS_A, lock);
        BleLockCommunicatorImpl communicator = new BleLockCommunicatorImpl(new ServerClock(), helper, serviceUuid);

        Exception e = Await.failure(communicator.executeCommandAsync(ADDRESS_A,
                Base64.encodeToString(LOCK_B, Base64.NO_WRAP), CUSTOM_THEN_STATE, CancellationTokens.None));

        assertTrue(e instanceof IllegalStateException);
        assertEquals(Collections.emptyList(), lock.getExecuted());
    }
}
