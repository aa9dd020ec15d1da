package net.dalsalix.mc.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zallevo.mobile.TapkeyEnvironmentConfig;
import com.zallevo.mobile.TapkeyEnvironmentConfigBuilder;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.error.TkException;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.dalsalix.mc.auth.AuthenticationTokenExchanger;
import net.dalsalix.mc.auth.AuthenticationTokenRefresher;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.auth.AuthData;
import net.dalsalix.mc.rest.HttpRequest;
import standin.server.AccessServer;
import testing.Await;
import testing.Services;

@RunWith(RobolectricTestRunner.class)
public class UserSignInTest {

    private AccessServer server;
    private Services services;
    private String serverUserId;

    @Before
    public void setUp() throws Exception {
        server = AccessServer.start();
        services = new Services(server.getBaseUri());
        serverUserId = server.addUser("ada@example.org");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private AuthenticationTokenExchanger exchanger() {
        return new AuthenticationTokenExchanger(services.config, services.httpRequestExecutor,
                AccessServer.IDENTITY_PROVIDER, "register:mobiles read:user handle:keys").link(services.userManager);
    }

    private InternalUser queryUserInfo(String userId) {
        return Await.result(services.userRestHandler.<Void, InternalUser>executeRequest(userId,
                services.uriFactory.getUserInfoUri(false), HttpRequest.HttpMethod.POST, null, InternalUser.class,
                CancellationTokens.None));
    }

    @Test
    public void environmentConfigDefaultsComeFromTheResources() {
        TapkeyEnvironmentConfigBuilder builder = new TapkeyEnvironmentConfigBuilder(RuntimeEnvironment.getApplication());
        TapkeyEnvironmentConfig defaults = builder.build();
        TapkeyEnvironmentConfig local = builder.setBaseUri(server.getBaseUri()).build();

        assertEquals("http://localhost:8080/", defaults.getBaseUri());
        assertEquals("tk", defaults.getTenantId());
        assertEquals("6a5f0001-4c3e-4b8d-9f21-7d3b8e2c51a4", defaults.getBleServiceUuid());
        assertEquals(server.getBaseUri(), local.getBaseUri());
    }

    @Test
    public void exchangedIdentityTokenLogsOnRegistersTheMobileAndLogOffUndoesIt() {
        String userId = Await.result(exchanger().authenticateAsync(
                new AuthData(server.issueIdentityToken(serverUserId), null), CancellationTokens.None));

        assertEquals(serverUserId, userId);
        assertEquals(Collections.singletonList(userId), services.userManager.getUsers());
        List<String> mobileIds = server.getMobileIds(userId);
        assertEquals(1, mobileIds.size());
        assertEquals(mobileIds.get(0), services.userMgr.getUserById(userId).getMobileId());
        assertEquals(AccessServer.IDENTITY_PROVIDER, queryUserInfo(userId).getIpId());

        Await.result(services.userManager.logOffAsync(userId, CancellationTokens.None));

        assertTrue(server.getMobileIds(userId).isEmpty());
        assertTrue(services.userManager.getUsers().isEmpty());
        assertNull(services.appComponents.getAuthStorage().get("", userId));
    }

    @Test
    public void refusedIdentityTokenFailsWithTheServersErrorCode() {
        Exception failure = Await.failure(exchanger().authenticateAsync(
                new AuthData("id-forged", null), CancellationTokens.None));

        assertEquals("AuthenticationErrorCodes.InvalidSubjectToken", ((TkException) failure).getErrorCode());
        assertTrue(services.userManager.getUsers().isEmpty());
    }

    @Test
    public void refusedAccessTokenIsRefreshedOnceThroughTheRefreshFlow() {
        AuthenticationTokenRefresher refresher = new AuthenticationTokenRefresher(services.config, services.httpRequestExecutor)
                .link(services.userManager);
        String userId = Await.result(refresher.authenticateAsync(
                new AuthData(server.issueAccessToken(serverUserId), server.issueRefreshToken(serverUserId, AccessServer.CLIENT_ID)),
                AccessServer.CLIENT_ID, CancellationTokens.None));

        server.expireAccessTokens(serverUserId);
        assertEquals(serverUserId, queryUserInfo(userId).getId());
        assertEquals(1, server.getTokenRefreshes());

        // A user signed in without refresh data gets the 401 itself.
        String otherId = server.addUser("bob@example.org");
        Await.result(services.userManager.logOnAsync(server.issueAccessToken(otherId), CancellationTokens.None));
        server.expireAccessTokens(otherId);
        Exception failure = Await.failure(services.userRestHandler.executeRequest(otherId,
                services.uriFactory.getUserInfoUri(false), HttpRequest.HttpMethod.POST, null, InternalUser.class,
                CancellationTokens.None));
        assertEquals("RestHandler.Unauthorized", ((TkException) failure).getErrorCode());
        assertEquals(1, server.getTokenRefreshes());
    }
}
