/*
 * Each test starts a fresh AccessServer, one advertised LockStandIn and a relay that syncs that
 * lock, then reaches the lock through the CommandExecutionFacade of the built factory. onLock
 * scans until the scanner knows the lock, stops scanning and runs a TLCP command through the BLE
 * communicator; connected opens the connection first for commands that need it. Results are
 * checked on the facade's answers and on what the lock and the server recorded.
 */
package net.dalsalix.mc.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.zallevo.mobile.TapkeyEnvironmentConfigBuilder;
import com.zallevo.mobile.TapkeyServiceFactory;
import com.zallevo.mobile.TapkeyServiceFactoryBuilder;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;
import com.zallevo.mobile.manager.CommandExecutionFacade;
import com.zallevo.mobile.model.CommandResult;
import com.zallevo.mobile.model.FirmwarePackage;
import com.zallevo.mobile.model.PublicStateInfo;
import com.zallevo.mobile.model.SyncLockCommandResult;
import com.zallevo.mobile.tlcp.TlcpConnection;
import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.dalsalix.mc.http.HttpExecutorBuilder;
import net.dalsalix.mc.model.HashAlgorithm;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.model.CustomCommandDescriptor;
import net.dalsalix.mc.tlcp.model.GetCustomCommandsDescriptorCommand;
import net.dalsalix.mc.tlcp.model.RebindCommand;
import standin.ble.BleLockStandIn;
import standin.lock.LockStandIn;
import standin.relay.RelayServerStandIn;
import standin.server.AccessServer;
import testing.Await;

/**
 * The lock commands as the library's caller runs them: the factory built against the server
 * stand-in, a user logged on with a key that the server granted, the lock found by a scan and
 * reached over BLE.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandExecutionFacadeTest {

    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private static final byte[] LOCK = CodecUtils.fromPureLockIdStr("0A1B2C3D");
    private static final String LOCK_ID = Base64.encodeToString(LOCK, Base64.NO_WRAP);

    private final Application app = RuntimeEnvironment.getApplication();
    private AccessServer server;
    private RelayServerStandIn relay;
    private LockStandIn lock;
    private TapkeyServiceFactory factory;
    private CommandExecutionFacade facade;
    private String serverUserId;
    private String userId;

    @Before
    public void setUp() throws Exception {
        server = AccessServer.start();
        lock = LockStandIn.withNewKey(LOCK, HashAlgorithm.Cmac8);
        BleLockStandIn.advertise(ADDRESS, lock);
        // The relay is set up with syncLock for the key of this same lock.
        relay = RelayServerStandIn.start(RelayServerStandIn.syncLock(lock.getKey()));

        // The server's relay sits on its own port here: the web socket factory is sent there.
        factory = new TapkeyServiceFactoryBuilder(app)
                .setConfig(new TapkeyEnvironmentConfigBuilder(app).setBaseUri(server.getBaseUri()).build())
                .setWebSocketFactory(new HttpExecutorBuilder(app).buildWebSocketFactory()
                        .withInterceptor(request -> HttpRequest.Builder.fromRequest(request).setUri(relay.getEndpoint()).build()))
                .build();
        facade = factory.getCommandExecutionFacade();

        serverUserId = server.addUser("ada@example.org");
        // logOnAsync returns the user id the library uses, which the firmware manager needs later;
        // serverUserId is the server's name for the same user.
        userId = Await.result(factory.getUserManager().logOnAsync(server.issueAccessToken(serverUserId), CancellationTokens.None));
        SymmetricKey key = lock.getKey();
        // The key granted is the one the lock itself holds, under the Cmac8 algorithm the lock was
        // created with, so this user's commands are accepted.
        server.grantKey(serverUserId, LOCK, key.getKeyRef(), key.getKey(), "Cmac8");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        relay.stop();
    }

    /**
     * Scans for the lock, then runs the command on it over BLE.
     */
    private <T> T onLock(Func1<TlcpConnection, Promise<T>, RuntimeException> command) {
        return onLock(LOCK, command);
    }

    private <T> T onLock(byte[] lockId, Func1<TlcpConnection, Promise<T>, RuntimeException> command) {
        PromiseSource<String> found = new PromiseSource<>();
        ObserverRegistration scan = factory.getBleLockScanner().startForegroundScan();
        // The observer resolves with the address once the scanner's map holds the wanted lock.
        ObserverRegistration seen = factory.getBleLockScanner().getLocksChangedObservable().addObserver(locks -> {
            if (factory.getBleLockScanner().getLock(lockId) != null) {
                found.trySetResult(factory.getBleLockScanner().getLock(lockId).getBluetoothAddress());
            }
        });
        String address = Await.result(found.getPromise());
        // Both registrations are closed before the command runs, so scanning is over while the
        // lock is connected.
        seen.close();
        scan.close();

        // The lock is named by the Base64 text of its id, beside the address the scan found.
        return Await.result(factory.getBleLockCommunicator().executeCommandAsync(address,
                Base64.encodeToString(lockId, Base64.NO_WRAP), command, CancellationTokens.None));
    }

    /**
     * A local command runs on a connected connection; the relay connects its own.
     */
    private static <T> Func1<TlcpConnection, Promise<T>, RuntimeException> connected(Func1<TlcpConnection, Promise<T>, RuntimeException> command) {
        return connection -> connection.connectAsync(CancellationTokens.None).continueAsyncOnUi(v -> command.invoke(connection));
    }

    @Test
    public void triggerOpensTheLockAndTheQueryTellsItsState() {
        // The server record is queued on the lock before the trigger and comes back here as the
        // bytes to expect on the server.
        byte[] logEntry = lock.addServerRecord(new byte[]{5, 4, 3});
        CommandResult result = onLock(connected(connection -> facade.triggerLockAsync(connection, CancellationTokens.None)));
        assertEquals(CommandResult.CommandResultCode.Ok, result.getCommandResultCode());
        assertTrue(lock.isOpen());

        // The record that the lock sent for the server reached it through the mobile.
        for (int i = 0; i < 500 && server.getPassThroughRecords().isEmpty(); i++)
            Await.result(Async.delayAsync(10));
        // The loop above polls up to 500 times with a 10 delay between tries, since the record can
        // reach the server after the trigger's result has come back.
        AccessServer.PassThroughRecord received = server.getPassThroughRecords().get(0);
        // The record is filed under the first mobile id the server holds for the user, and keeps
        // its type and bytes.
        assertEquals(server.getMobileIds(serverUserId).get(0), received.mobileId);
        assertEquals("CryptContainer", received.recordType);
        assertArrayEquals(logEntry, received.payload);

        PublicStateInfo state = onLock(connected(connection -> facade.queryPublicStateAsync(connection, CancellationTokens.None)));
        assertArrayEquals(LOCK, state.getPublicState().getId());
        // No lock mode is set in this test, so the state reports 0.
        assertEquals(0, state.getPublicState().getLockMode());
        assertTrue(lock.getExecuted().contains("GetPublicState"));
    }

    @Test
    public void customCommandReachesTheLockAndItsAnswerComesBack() {
        CommandResult result = onLock(connected(connection -> facade.executeCustomCommandAsync(connection, true, 7, 1,
                new byte[]{1, 2, 3}, CancellationTokens.None)));
        assertEquals(CommandResult.CommandResultCode.Ok, result.getCommandResultCode());
        // The custom command's answer echoes the data sent, and the lock logs the call as its two
        // ids followed by the data in hex.
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) result.getResponseData());
        assertTrue(lock.getExecuted().contains("Custom 7/1 010203"));
    }

    @Test
    public void theLockDescribesItsCustomCommandsAndIsBoundAndUnboundInAdminMode() {
        // One unauthenticated descriptor for manufacturer 7 is stored on the lock; each of its
        // fields is then read back from the lock's description.
        lock.setCustomCommands(7, Collections.singletonList(new CustomCommandDescriptor(
                CustomCommandDescriptor.CustomCommandType.Unauthenticated, 3, true, "bell", "Ring the bell")));
        GetCustomCommandsDescriptorCommand.ResponseData described =
                onLock(connected(connection -> facade.getCustomCommandDescriptorsAsync(connection, CancellationTokens.None)));
        assertEquals(7, described.getManufacturerId());
        CustomCommandDescriptor descriptor = described.getCustomCommandDescriptors().get(0);
        assertEquals(CustomCommandDescriptor.CustomCommandType.Unauthenticated, descriptor.getCustomCommandType());
        assertEquals(3, descriptor.getCustomCommandId());
        assertTrue(descriptor.isRequiresExtraData());
        assertEquals("bell", descriptor.getCommandSymbol());
        assertEquals("Ring the bell", descriptor.getDefaultCommandTitle());

        // Binding is tried with lock mode 1; the binding returned names this lock and carries the
        // nonce the lock now holds.
        lock.setLockMode(1);
        RebindCommand.ResponseData binding = onLock(connected(connection -> facade.bindLockLocalAsync(connection, CancellationTokens.None)));
        assertArrayEquals(LOCK, binding.getTargetId());
        assertArrayEquals(lock.getBindingNonce(), binding.getBindingNonce());

        CommandResult unbound = onLock(connected(connection -> facade.unbindLockLocalAsync(connection, CancellationTokens.None)));
        assertEquals(CommandResult.CommandResultCode.Ok, unbound.getCommandResultCode());
        // Unbinding clears the lock's nonce, so a second unbind has nothing to remove and reports
        // LockCommunicationError.
        assertNull(lock.getBindingNonce());
        unbound = onLock(connected(connection -> facade.unbindLockLocalAsync(connection, CancellationTokens.None)));
        assertEquals(CommandResult.CommandResultCode.LockCommunicationError, unbound.getCommandResultCode());
    }

    @Test
    public void aKeyTheLockDoesNotHoldIsRefused() {
        byte[] otherLockId = CodecUtils.fromPureLockIdStr("0A1B2C3E");
        LockStandIn otherLock = LockStandIn.withNewKey(otherLockId, HashAlgorithm.Cmac8);
        BleLockStandIn.advertise("AA:BB:CC:DD:EE:02", otherLock);
        // The second lock is granted the first lock's key, which it does not hold, so the trigger
        // is refused as Unauthorized and the lock stays shut.
        server.grantKey(serverUserId, otherLockId, lock.getKey().getKeyRef(), lock.getKey().getKey(), "Cmac8");

        CommandResult result = onLock(otherLockId, connected(connection -> facade.triggerLockAsync(connection, CancellationTokens.None)));
        assertEquals(CommandResult.CommandResultCode.Unauthorized, result.getCommandResultCode());
        assertFalse(otherLock.isOpen());
    }

    @Test
    public void firmwareReachesTheLockInChunksAndIsActivated() {
        byte[] file = new byte[500];
        Arrays.fill(file, (byte) 0x5A);
        // 500 bytes at 200 per chunk round up to three chunks, matching the three UploadChunk
        // commands counted below.
        server.setFirmware(LOCK, new byte[]{9, 9}, file, 200);
        FirmwarePackage firmware = Await.result(factory.getFirmwareManager().getFirmwarePackageAsync(userId, LOCK_ID, CancellationTokens.None));

        List<String> progress = new ArrayList<>();
        // Each report adds its completed chunk count, with activating appended once activation has
        // started.
        onLock(connected(connection -> facade.upgradeFirmware(connection, firmware, 1,
                p -> progress.add(p.getNofChunksCompleted() + (p.hasActivationStarted() ? " activating" : "")), CancellationTokens.None)));

        assertArrayEquals(file, lock.getFirmware());
        // Progress climbs 1, 2, 3 per chunk, then a last report with all three done marks the
        // start of activation.
        assertEquals(Arrays.asList("1", "2", "3", "3 activating"), progress);
        assertEquals(3, lock.getExecuted().stream().filter("UploadChunk"::equals).count());
    }

    @Test
    public void onlineSyncReachesTheLockThroughTheRelay() {
        List<Float> progress = new ArrayList<>();
        // Unlike the other tests, the connection is handed over without connecting it first.
        SyncLockCommandResult result = onLock(connection ->
                facade.syncLockOnlineAsync(LOCK_ID, connection, 10000, progress::add, CancellationTokens.None));

        // The sync's answer is JSON text; responseCode 1 in it and SetTime in the lock's log show
        // the relay reached the lock, and the last progress value is 1.
        assertTrue(result.getResult(), result.getResult().contains("\"responseCode\":1"));
        assertTrue(lock.getExecuted().contains("SetTime"));
        assertEquals(Float.valueOf(1f), progress.get(progress.size() - 1));
    }
}
