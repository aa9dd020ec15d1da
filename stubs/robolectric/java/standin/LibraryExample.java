package standin;

import android.app.Application;
import android.util.Base64;

import com.zallevo.mobile.TapkeyEnvironmentConfigBuilder;
import com.zallevo.mobile.TapkeyServiceFactory;
import com.zallevo.mobile.TapkeyServiceFactoryBuilder;
import com.zallevo.mobile.ble.BleLockScanner;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.PromiseSource;
import com.zallevo.mobile.model.BleLock;
import com.zallevo.mobile.model.CommandResult;
import com.zallevo.mobile.model.KeyDetails;
import com.zallevo.mobile.utils.ObserverRegistration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.dalsalix.mc.model.HashAlgorithm;
import net.dalsalix.mc.model.SymmetricKey;
import standin.ble.BleLockStandIn;
import standin.lock.LockStandIn;
import standin.server.AccessServer;
import testing.Await;

/**
 * The library's README example, as its caller uses it: the factory built against the server
 * stand-in, a user logged on, the server granting the user a key to a stand-in lock, a scan that
 * finds the lock, and a trigger over BLE through the facade. It prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void triggerALock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] lockId = {0x0A, 0x1B, 0x2C, 0x3D};
        LockStandIn lock = LockStandIn.withNewKey(lockId, HashAlgorithm.Cmac8);
        BleLockStandIn.advertise("AA:BB:CC:DD:EE:01", lock);

        try (AccessServer server = AccessServer.start()) {
            TapkeyServiceFactory factory = new TapkeyServiceFactoryBuilder(app)
                    .setConfig(new TapkeyEnvironmentConfigBuilder(app).setBaseUri(server.getBaseUri()).build())
                    .build();

            String serverUserId = server.addUser("ada@example.org");
            String userId = Await.result(factory.getUserManager().logOnAsync(server.issueAccessToken(serverUserId), CancellationTokens.None));
            System.out.println("Logged on: user " + userId);

            SymmetricKey key = lock.getKey();
            server.grantKey(serverUserId, lockId, key.getKeyRef(), key.getKey(), "Cmac8");
            System.out.println("The server granted the user a key to lock " + Base64.encodeToString(lockId, Base64.NO_WRAP));

            BleLockScanner scanner = factory.getBleLockScanner();
            PromiseSource<BleLock> found = new PromiseSource<>();
            ObserverRegistration scan = scanner.startForegroundScan();
            ObserverRegistration seen = scanner.getLocksChangedObservable().addObserver(locks -> {
                if (scanner.getLock(lockId) != null) {
                    found.trySetResult(scanner.getLock(lockId));
                }
            });
            BleLock bleLock = Await.result(found.getPromise());
            seen.close();
            scan.close();
            System.out.println("Scan found the lock at " + bleLock.getBluetoothAddress() + ", RSSI " + bleLock.getRssi());

            CommandResult result = Await.result(factory.getBleLockCommunicator().executeCommandAsync(
                    bleLock.getBluetoothAddress(), Base64.encodeToString(lockId, Base64.NO_WRAP),
                    connection -> connection.connectAsync(CancellationTokens.None).continueAsyncOnUi(connected ->
                            factory.getCommandExecutionFacade().triggerLockAsync(connection, CancellationTokens.None)),
                    CancellationTokens.None));
            System.out.println("Trigger: " + result.getCommandResultCode() + "; the lock is " + (lock.isOpen() ? "open" : "closed")
                    + " and ran " + lock.getExecuted());

            for (KeyDetails keyDetails : Await.result(factory.getKeyManager().queryLocalKeysAsync(userId, CancellationTokens.None))) {
                System.out.println("The user's key: grant " + keyDetails.getGrantId() + ", lock "
                        + keyDetails.getGrant().getBoundLock().getPhysicalLockId() + ", valid before " + keyDetails.getValidBefore());
            }
        }
    }
}
