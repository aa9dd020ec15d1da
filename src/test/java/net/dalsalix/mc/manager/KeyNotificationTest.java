/*
 * Drives the key manager against a locally started access server under Robolectric. It checks that
 * keys which are granted, softly expired, revoked, renewed, or updated by revocation lists and
 * push records end up in local storage as the server describes them. Each test gets a fresh server
 * and service factory from setUp, a user logged on with a server-issued access token, that user's
 * first mobile id, and one grant for a single lock; tearDown closes the server. Tests reach the
 * client in three ways: queryKey fetches artifacts from the server, localKey reads the stored
 * copy, and poll runs a notification poll that applies server-side changes.
 */
package net.dalsalix.mc.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zallevo.mobile.TapkeyEnvironmentConfigBuilder;
import com.zallevo.mobile.TapkeyServiceFactory;
import com.zallevo.mobile.TapkeyServiceFactoryBuilder;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.model.KeyDetails;

import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.HashAlgorithm;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.utils.Holder;
import standin.server.AccessServer;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class KeyNotificationTest {

    /**
     * The lock is named in two forms: these raw bytes go to the server, while LOCK_ID, their
     * Base64 text, is what the key manager and the key details use, so the assertions compare one
     * form against the other.
     */
    private static final byte[] PHYSICAL_LOCK_ID = {0, 6, 'L', 'O', 'C', 'K', '-', '1'};
    private static final String LOCK_ID = Base64.getEncoder().encodeToString(PHYSICAL_LOCK_ID);
    private static final byte[] KEY_REF = {1, 2, 3, 4};
    /**
     * Only its length and round trip matter: the first test expects the stored key bytes to equal
     * it exactly.
     */
    private static final byte[] KEY = new byte[16];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Handed to the factory builder, so the test can later read the server time that the client
     * set on it, as the delete-notification test does.
     */
    private final ServerClock serverClock = new ServerClock();
    private AccessServer server;
    private TapkeyServiceFactory factory;
    private InternalKeyManager keyManager;
    private String userId;
    private String mobileId;
    private String grantId;

    @Before
    public void setUp() throws Exception {
        server = AccessServer.start();
        factory = new TapkeyServiceFactoryBuilder(app)
                .setConfig(new TapkeyEnvironmentConfigBuilder(app).setBaseUri(server.getBaseUri()).build())
                .setServerClock(serverClock)
                .build();
        // The cast gives access to the methods the tests call beyond the factory's key manager
        // type, such as expireKeysSoftly and getCryptArtifactsForMobile.
        keyManager = (InternalKeyManager) factory.getKeyManager();
        String serverUserId = server.addUser("ada@example.org");
        // The mobile id is read from the server only after this log-on; the sign-in test shows
        // that signing in is what registers a mobile.
        userId = Await.result(factory.getUserManager().logOnAsync(server.issueAccessToken(serverUserId), CancellationTokens.None));
        mobileId = server.getMobileIds(serverUserId).get(0);
        // The grant names its hash algorithm as the text Cmac2_8, which the first test expects
        // back as HashAlgorithm.Cmac2_8.
        grantId = server.grantKey(serverUserId, PHYSICAL_LOCK_ID, KEY_REF, KEY, "Cmac2_8");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private QueryCryptArtifactsResult queryKey() {
        // Passes null for the two optional arguments and no cancellation, so every call asks for
        // new or renewed artifacts for this one user, mobile and lock.
        return Await.result(keyManager.queryNewOrRenewCryptArtifactsAsync(
                userId, mobileId, LOCK_ID, null, null, CancellationTokens.None));
    }

    private CryptArtifacts localKey() {
        // Reads only what is stored locally, and yields null once the key is gone, which several
        // tests assert.
        return keyManager.getCryptArtifactsForMobile(userId, mobileId, LOCK_ID);
    }

    private void poll() {
        // One poll both fetches pending notifications and runs their tasks; tests then expect the
        // server's notification list to be empty.
        Await.result(factory.getNotificationManager().pollForNotificationsAsync(CancellationTokens.None));
    }

    @Test
    public void grantedKeyArrivesAndIsListedWithItsGrantAndLock() {
        Holder<Integer> updates = new Holder<>(0);
        // Counts key-update events; the test requires only at least one, because the number fired
        // during a fetch is not fixed here.
        keyManager.getKeyUpdateObservable().addObserver(v -> updates.value++);

        CryptArtifacts key = queryKey().getCryptArtifacts();

        assertEquals(server.getKeyId(mobileId, PHYSICAL_LOCK_ID), key.getId());
        assertArrayEquals(KEY_REF, key.getKey().getKeyRef());
        assertArrayEquals(KEY, key.getKey().getKey());
        assertEquals(HashAlgorithm.Cmac2_8, key.getKey().getHashAlgorithm());
        assertTrue(updates.value > 0);

        List<KeyDetails> keys = Await.result(keyManager.queryLocalKeysAsync(userId, CancellationTokens.None));
        assertEquals(1, keys.size());
        assertEquals(grantId, keys.get(0).getGrantId());
        assertEquals(LOCK_ID, keys.get(0).getGrant().getBoundLock().getPhysicalLockId());
        assertEquals("standin-lock", keyManager.getLockTypeIdFromKeyGrants(PHYSICAL_LOCK_ID));
        // The validity window must be ordered: the key becomes renewable before it stops being
        // valid.
        assertTrue(keys.get(0).getValidBefore().after(keys.get(0).getRenewableFrom()));
    }

    @Test
    public void softlyExpiredKeyIsDroppedOnReadAndFetchedAgain() {
        queryKey();

        // After soft expiry, the stored artifacts read as absent, yet a new query brings back the
        // server's key id and stores it again.
        keyManager.expireKeysSoftly();

        assertNull(localKey());
        assertTrue(Await.result(keyManager.queryLocalKeysAsync(userId, CancellationTokens.None)).isEmpty());
        assertEquals(server.getKeyId(mobileId, PHYSICAL_LOCK_ID), queryKey().getCryptArtifacts().getId());
        assertNotNull(localKey());
    }

    @Test
    public void deleteKeyNotificationRemovesTheKeyAndIsDeletedOnTheServer() {
        queryKey();
        // Revoking queues a notification for the mobile. Its id is taken before polling so that
        // its recorded result can still be checked after the list is cleared.
        server.revokeGrant(grantId);
        String notificationId = server.getNotificationIds(mobileId).get(0);

        poll();

        assertNull(localKey());
        assertTrue(Await.result(keyManager.queryLocalKeysAsync(userId, CancellationTokens.None)).isEmpty());
        assertTrue(server.getNotificationIds(mobileId).isEmpty());
        assertEquals(Boolean.TRUE, server.getNotificationResult(notificationId));
        // The configuration, fetched beside the notifications, set the server time.
        assertNotNull(serverClock.getTime().getServerTime());
    }

    @Test
    public void renewKeyNotificationRenewsTheKey() {
        String oldKeyId = queryKey().getCryptArtifacts().getId();
        // The client keeps the old key id until the poll runs, so the comparison below shows that
        // the poll replaced it.
        server.renewKeys(grantId, true);

        poll();

        assertNotEquals(oldKeyId, localKey().getId());
        assertEquals(server.getKeyId(mobileId, PHYSICAL_LOCK_ID), localKey().getId());
        assertTrue(server.getNotificationIds(mobileId).isEmpty());
    }

    @Test
    public void deletingAKeyThatIsNotStoredReturnsFalse() {
        // Runs without any prior query: nothing is stored for this lock, so the delete reports
        // false instead of failing.
        assertFalse(keyManager.deleteKey(userId, mobileId, LOCK_ID, "k1"));
    }

    @Test
    public void notificationWhoseTaskFailsIsHandledInTheSecondPass() {
        queryKey();
        byte[] pushRecord = {7, 7};
        server.addPushRecord(PHYSICAL_LOCK_ID, pushRecord);
        // The first push-record download fails, yet the record must arrive within the same poll,
        // and no notification may be left on the server.
        server.failNextRequest("GET mobiles/*/locks/*/pushRecords");

        poll();

        assertArrayEquals(pushRecord, keyManager.getPushPackages(LOCK_ID).get(0).getRecord());
        assertTrue(server.getNotificationIds(mobileId).isEmpty());
    }

    @Test
    public void revocationListAndPushRecordNotificationsUpdateTheLock() {
        queryKey();
        byte[] rcl = {9, 9, 9};
        byte[] pushRecord = {7, 7};
        // The returned serial is what the stored artifacts must report as their revocation-list
        // serial number after the poll.
        long serial = server.setRevocationList(PHYSICAL_LOCK_ID, rcl);
        server.addPushRecord(PHYSICAL_LOCK_ID, pushRecord);

        poll();

        assertArrayEquals(rcl, localKey().getRevocationList());
        assertEquals(serial, localKey().getRclSerialNumber());
        // Exactly one push package is expected: the single record added on the server, stored
        // once.
        assertEquals(1, keyManager.getPushPackages(LOCK_ID).size());
        assertArrayEquals(pushRecord, keyManager.getPushPackages(LOCK_ID).get(0).getRecord());
        assertTrue(server.getNotificationIds(mobileId).isEmpty());
    }
}
