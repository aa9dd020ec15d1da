package net.dalsalix.mc.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.model.KeyDetails;

import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.HashAlgorithm;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;
import net.dalsalix.mc.tlcp.model.PassThroughRecord;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.utils.Holder;
import standin.server.AccessServer;
import testing.Await;
import testing.Services;

@RunWith(RobolectricTestRunner.class)
public class KeyNotificationTest {

    private static final byte[] PHYSICAL_LOCK_ID = {0, 6, 'L', 'O', 'C', 'K', '-', '1'};
    private static final String LOCK_ID = Base64.getEncoder().encodeToString(PHYSICAL_LOCK_ID);
    private static final byte[] KEY_REF = {1, 2, 3, 4};
    private static final byte[] KEY = new byte[16];

    private AccessServer server;
    private Services services;
    private String userId;
    private String mobileId;
    private String grantId;

    @Before
    public void setUp() throws Exception {
        server = AccessServer.start();
        services = new Services(server.getBaseUri());
        String serverUserId = server.addUser("ada@example.org");
        userId = Await.result(services.userManager.logOnAsync(server.issueAccessToken(serverUserId), CancellationTokens.None));
        mobileId = services.userMgr.getUserById(userId).getMobileId();
        grantId = server.grantKey(serverUserId, PHYSICAL_LOCK_ID, KEY_REF, KEY, "Cmac2_8");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private QueryCryptArtifactsResult queryKey() {
        return Await.result(services.keyManager.queryNewOrRenewCryptArtifactsAsync(
                userId, mobileId, LOCK_ID, null, null, CancellationTokens.None));
    }

    private CryptArtifacts localKey() {
        return services.keyManager.getCryptArtifactsForMobile(userId, mobileId, LOCK_ID);
    }

    private void poll() {
        Await.result(services.notificationManager.pollForNotificationsAsync(CancellationTokens.None));
    }

    @Test
    public void grantedKeyArrivesAndIsListedWithItsGrantAndLock() {
        Holder<Integer> updates = new Holder<>(0);
        services.keyManager.getKeyUpdateObservable().addObserver(v -> updates.value++);

        CryptArtifacts key = queryKey().getCryptArtifacts();

        assertEquals(server.getKeyId(mobileId, PHYSICAL_LOCK_ID), key.getId());
        assertArrayEquals(KEY_REF, key.getKey().getKeyRef());
        assertArrayEquals(KEY, key.getKey().getKey());
        assertEquals(HashAlgorithm.Cmac2_8, key.getKey().getHashAlgorithm());
        assertTrue(updates.value > 0);

        List<KeyDetails> keys = Await.result(services.keyManager.queryLocalKeysAsync(userId, CancellationTokens.None));
        assertEquals(1, keys.size());
        assertEquals(grantId, keys.get(0).getGrantId());
        assertEquals(LOCK_ID, keys.get(0).getGrant().getBoundLock().getPhysicalLockId());
        assertEquals("standin-lock", services.keyManager.getLockTypeIdFromKeyGrants(PHYSICAL_LOCK_ID));
        assertTrue(keys.get(0).getValidBefore().after(keys.get(0).getRenewableFrom()));
    }

    @Test
    public void softlyExpiredKeyIsDroppedOnReadAndFetchedAgain() {
        queryKey();

        services.keyManager.expireKeysSoftly();

        assertNull(localKey());
        assertTrue(Await.result(services.keyManager.queryLocalKeysAsync(userId, CancellationTokens.None)).isEmpty());
        assertEquals(server.getKeyId(mobileId, PHYSICAL_LOCK_ID), queryKey().getCryptArtifacts().getId());
        assertNotNull(localKey());
    }

    @Test
    public void deleteKeyNotificationRemovesTheKeyAndIsDeletedOnTheServer() {
        queryKey();
        server.revokeGrant(grantId);
        String notificationId = server.getNotificationIds(mobileId).get(0);

        poll();

        assertNull(localKey());
        assertTrue(Await.result(services.keyManager.queryLocalKeysAsync(userId, CancellationTokens.None)).isEmpty());
        assertTrue(server.getNotificationIds(mobileId).isEmpty());
        assertEquals(Boolean.TRUE, server.getNotificationResult(notificationId));
        // The configuration, fetched beside the notifications, set the server time.
        assertNotNull(services.serverClock.getTime().getServerTime());
    }

    @Test
    public void renewKeyNotificationRenewsTheKey() {
        String oldKeyId = queryKey().getCryptArtifacts().getId();
        server.renewKeys(grantId, true);

        poll();

        assertNotEquals(oldKeyId, localKey().getId());
        assertEquals(server.getKeyId(mobileId, PHYSICAL_LOCK_ID), localKey().getId());
        assertTrue(server.getNotificationIds(mobileId).isEmpty());
    }

    @Test
    public void revocationListAndPushRecordNotificationsUpdateTheLock() {
        queryKey();
        byte[] rcl = {9, 9, 9};
        byte[] pushRecord = {7, 7};
        long serial = server.setRevocationList(PHYSICAL_LOCK_ID, rcl);
        server.addPushRecord(PHYSICAL_LOCK_ID, pushRecord);

        poll();

        assertArrayEquals(rcl, localKey().getRevocationList());
        assertEquals(serial, localKey().getRclSerialNumber());
        assertEquals(1, services.keyManager.getPushPackages(LOCK_ID).size());
        assertArrayEquals(pushRecord, services.keyManager.getPushPackages(LOCK_ID).get(0).getRecord());
        assertTrue(server.getNotificationIds(mobileId).isEmpty());
    }

    @Test
    public void passThroughRecordsReachTheServer() {
        byte[] payload = {5, 4, 3};

        services.passThroughManager.processPassThroughRecords(userId, mobileId,
                Collections.singletonList(new PassThroughRecord(RecordType.Response, payload)));

        while (server.getPassThroughRecords().isEmpty())
            Await.result(Async.delayAsync(10));
        AccessServer.PassThroughRecord received = server.getPassThroughRecords().get(0);
        assertEquals(mobileId, received.mobileId);
        assertEquals("Response", received.recordType);
        assertArrayEquals(payload, received.payload);
    }
}
