package com.zallevo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import com.zallevo.mobile.broadcast.PollingScheduler;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationTokens;

import java.io.Closeable;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.dalsalix.mc.manager.InternalKeyManager;
import net.dalsalix.mc.service.NotificationPollingJobService;
import net.dalsalix.mc.time.ServerClock;
import standin.server.AccessServer;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class TapkeyServiceFactoryTest {

    /**
     * Lock id for the granted key; the same bytes, base64-encoded, form the lockId passed to the
     * key manager.
     */
    private static final byte[] LOCK = {0, 6, 'L', 'O', 'C', 'K', '-', '1'};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept here as well as in the factory, so the test can read changes made through the factory's
     * receivers.
     */
    private final ServerClock serverClock = new ServerClock();
    private AccessServer server;
    private TapkeyServiceFactory factory;
    private String serverUserId;
    private String userId;

    @Before
    public void setUp() throws Exception {
        server = AccessServer.start();
        factory = new TapkeyServiceFactoryBuilder(app)
                .setConfig(new TapkeyEnvironmentConfigBuilder(app).setBaseUri(server.getBaseUri()).build())
                .setServerClock(serverClock)
                .build();
        serverUserId = server.addUser("ada@example.org");
        // Local manager calls take the id returned by logOnAsync, while server calls take
        // serverUserId.
        userId = Await.result(factory.getUserManager().logOnAsync(server.issueAccessToken(serverUserId), CancellationTokens.None));
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void buildJoinsTheManagersAgainstTheServer() {
        assertEquals(Collections.singletonList(userId), factory.getUserManager().getUsers());
        // Log-on alone registers exactly one mobile id on the server, and no local keys exist yet.
        assertEquals(1, server.getMobileIds(serverUserId).size());
        assertTrue(Await.result(factory.getKeyManager().queryLocalKeysAsync(userId, CancellationTokens.None)).isEmpty());

        String environment = factory.getSupportManager().getEnvironmentInfos();
        // The full environment text is passed as the message, so a failure shows what was
        // returned.
        assertTrue(environment, environment.contains("VersionName: 1.0\nVersionCode: 1\nBuildString: local\n"));
        assertTrue(environment, environment.contains("userId: " + userId + "\nEmail: ada@example.org\n"));
    }

    @Test
    public void aTimeChangeMakesTheClockForgetTheServersTime() {
        serverClock.setServerTime(new Date(System.currentTimeMillis() + 3_600_000));
        // The broadcast is handled only when the main looper idles, which is why the clock is read
        // afterwards.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(serverClock.getTime().getServerTime());
    }

    @Test
    public void theScheduledJobPollsTheServersNotifications() throws Exception {
        String mobileId = server.getMobileIds(serverUserId).get(0);
        // The grant is followed by a crypt-artifact fetch so that a local key exists before the
        // grant is revoked.
        String grantId = server.grantKey(serverUserId, LOCK, new byte[]{1}, new byte[16], "Cmac8");
        String lockId = android.util.Base64.encodeToString(LOCK, android.util.Base64.NO_WRAP);
        Await.result(((InternalKeyManager) factory.getKeyManager())
                .queryNewOrRenewCryptArtifactsAsync(userId, mobileId, lockId, null, null, CancellationTokens.None));
        server.revokeGrant(grantId);

        // Scheduling must register NotificationPollingJobService, and closing the returned
        // Closeable must leave no pending jobs.
        Closeable registration = PollingScheduler.register(app, 60_000, PollingScheduler.DEFAULT_INTERVAL);
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(NotificationPollingJobService.class.getName(), jobs.get(0).getService().getClassName());

        // onStartJob is called directly with null params; a true return means the work goes on
        // asynchronously, hence the loop that follows.
        assertTrue(Robolectric.setupService(NotificationPollingJobService.class).onStartJob(null));
        // Up to 500 passes of 10 ms, about five seconds, until the server holds no notifications
        // for the mobile id.
        for (int i = 0; i < 500 && !server.getNotificationIds(mobileId).isEmpty(); i++) {
            Await.result(Async.delayAsync(10));
        }
        assertTrue(server.getNotificationIds(mobileId).isEmpty());
        // After polling, the key for the revoked grant must be gone from local storage.
        assertTrue(Await.result(factory.getKeyManager().queryLocalKeysAsync(userId, CancellationTokens.None)).isEmpty());

        registration.close();
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }
}
