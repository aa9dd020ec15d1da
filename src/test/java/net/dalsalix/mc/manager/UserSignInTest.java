/*
 * Exercises sign-in and sign-off against a locally started access server. It covers environment
 * defaults, exchanging an identity token for a logged-on user with a registered mobile, refused
 * tokens, and refreshing expired access tokens. Refresh is tested both through stored refresh data
 * and through an OAuth refresh flow with a separate identity provider. Every test starts a new
 * server, builds the configuration and factory pointed at it, and adds one server user. The
 * exchanger and refresher built per test share the HTTP executor and are linked to the factory's
 * user manager, so a successful authentication shows up in its user list.
 */
package net.dalsalix.mc.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zallevo.mobile.TapkeyEnvironmentConfig;
import com.zallevo.mobile.TapkeyEnvironmentConfigBuilder;
import com.zallevo.mobile.TapkeyServiceFactory;
import com.zallevo.mobile.TapkeyServiceFactoryBuilder;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.manager.UserManager;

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
import net.dalsalix.mc.auth.OAuthRefreshableFlow;
import net.dalsalix.mc.data.AppComponents;
import net.dalsalix.mc.http.HttpExecutorBuilder;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.auth.AuthData;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import standin.server.AccessServer;
import standin.server.IdentityProvider;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class UserSignInTest {

    private static final byte[] LOCK = {0, 6, 'L', 'O', 'C', 'K', '-', '1'};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built from the application alone and shared by every exchanger and refresher the tests
     * create.
     */
    private final AsyncHttpRequestExecutor httpRequestExecutor = new HttpExecutorBuilder(app).buildHttpRequestExecutor();
    private AccessServer server;
    private TapkeyEnvironmentConfig config;
    private TapkeyServiceFactory factory;
    private UserManager userManager;
    private String serverUserId;

    @Before
    public void setUp() throws Exception {
        server = AccessServer.start();
        // Only the base URI is overridden; everything else keeps the builder's defaults, which the
        // first test checks.
        config = new TapkeyEnvironmentConfigBuilder(app).setBaseUri(server.getBaseUri()).build();
        factory = new TapkeyServiceFactoryBuilder(app).setConfig(config).build();
        userManager = factory.getUserManager();
        serverUserId = server.addUser("ada@example.org");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private AuthenticationTokenExchanger exchanger() {
        // The scope string is passed through to the token exchange. Linking to the user manager is
        // what lets an exchanged token leave the user logged on there, as the sign-in test
        // asserts.
        return new AuthenticationTokenExchanger(config, httpRequestExecutor,
                AccessServer.IDENTITY_PROVIDER, "register:mobiles read:user handle:keys").link(userManager);
    }

    /** An authenticated call of the user: the query of a grant that the server holds for it. */
    private Promise<Grant> queryGrant(String userId, String grantId) {
        return ((InternalKeyManager) factory.getKeyManager()).queryKeyGrantAsync(userId, grantId, true, CancellationTokens.None);
    }

    @Test
    public void environmentConfigDefaultsComeFromTheResources() {
        TapkeyEnvironmentConfigBuilder builder = new TapkeyEnvironmentConfigBuilder(app);
        TapkeyEnvironmentConfig defaults = builder.build();
        // The same builder is reused, so setting the base URI after the first build must not alter
        // the defaults object already built.
        TapkeyEnvironmentConfig local = builder.setBaseUri(server.getBaseUri()).build();

        // These are the values the builder yields when no setter has been called.
        assertEquals("http://localhost:8080/", defaults.getBaseUri());
        assertEquals("tk", defaults.getTenantId());
        assertEquals("6a5f0001-4c3e-4b8d-9f21-7d3b8e2c51a4", defaults.getBleServiceUuid());
        assertEquals(server.getBaseUri(), local.getBaseUri());
    }

    @Test
    public void exchangedIdentityTokenLogsOnRegistersTheMobileAndLogOffUndoesIt() {
        String userId = Await.result(exchanger().authenticateAsync(
                new AuthData(server.issueIdentityToken(serverUserId), null), CancellationTokens.None));

        // The exchange yields the server's own user id, so the same id serves for the mobile
        // lookups on the server below.
        assertEquals(serverUserId, userId);
        assertEquals(Collections.singletonList(userId), userManager.getUsers());
        List<String> mobileIds = server.getMobileIds(userId);
        assertEquals(1, mobileIds.size());
        // The support text must carry the mobile id on a line of its own; the check includes the
        // trailing newline.
        assertTrue(factory.getSupportManager().getEnvironmentInfos().contains("MobileId: " + mobileIds.get(0) + "\n"));

        Await.result(userManager.logOffAsync(userId, CancellationTokens.None));

        assertTrue(server.getMobileIds(userId).isEmpty());
        assertTrue(userManager.getUsers().isEmpty());
        // Log-off must also clear the stored auth data for the user, read here through a new
        // AppComponents over the same application.
        assertNull(new AppComponents(app).getAuthStorage().get("", userId));
        // With no users left, the support text shows the placeholder line between the users and
        // device sections, and the spacing must match exactly.
        assertTrue(factory.getSupportManager().getEnvironmentInfos().contains("--- Users --- \n- no users -\n--- Device Information ---\n"));
    }

    @Test
    public void refusedIdentityTokenFailsWithTheServersErrorCode() {
        Exception failure = Await.failure(exchanger().authenticateAsync(
                new AuthData("id-forged", null), CancellationTokens.None));

        // The error code is the one the server sent for the forged token, and a failed exchange
        // adds no user.
        assertEquals("AuthenticationErrorCodes.InvalidSubjectToken", ((TkException) failure).getErrorCode());
        assertTrue(userManager.getUsers().isEmpty());
    }

    @Test
    public void refusedAccessTokenIsRefreshedOnceThroughTheRefreshFlow() {
        AuthenticationTokenRefresher refresher = new AuthenticationTokenRefresher(config, httpRequestExecutor).link(userManager);
        String userId = Await.result(refresher.authenticateAsync(
                new AuthData(server.issueAccessToken(serverUserId), server.issueRefreshToken(serverUserId, AccessServer.CLIENT_ID)),
                AccessServer.CLIENT_ID, CancellationTokens.None));
        String grantId = server.grantKey(serverUserId, LOCK, new byte[]{1}, new byte[16], "Cmac8");

        // Expiring the token makes the next authenticated call get refused. The refresher linked
        // above must refresh once and retry, which the refresh count of one confirms.
        server.expireAccessTokens(serverUserId);
        assertNotNull(Await.result(queryGrant(userId, grantId)));
        assertEquals(1, server.getTokenRefreshes());

        // A user signed in without refresh data gets the 401 itself.
        String otherId = server.addUser("bob@example.org");
        // This user logs on with only an access token, so no refresh data exists. Its expired
        // token surfaces as RestHandler.Unauthorized, and the server's refresh count stays at one.
        Await.result(userManager.logOnAsync(server.issueAccessToken(otherId), CancellationTokens.None));
        String otherGrantId = server.grantKey(otherId, LOCK, new byte[]{1}, new byte[16], "Cmac8");
        server.expireAccessTokens(otherId);
        Exception failure = Await.failure(queryGrant(otherId, otherGrantId));
        assertEquals("RestHandler.Unauthorized", ((TkException) failure).getErrorCode());
        assertEquals(1, server.getTokenRefreshes());
    }

    @Test
    public void logOffAfterExpiryRefreshesAtTheIdentityProviderAndReachesTheServer() throws Exception {
        // The identity provider runs beside the server, and the try block closes it even when an
        // assertion fails.
        try (IdentityProvider identityProvider = IdentityProvider.start(server)) {
            OAuthRefreshableFlow flow = new OAuthRefreshableFlow(httpRequestExecutor);
            // The flow is linked to an exchanger that is itself linked to the user manager, so the
            // user ends up logged on together with the identity provider's refresh token.
            flow.link(exchanger());
            String userId = Await.result(flow.authenticateAsync(server.issueIdentityToken(serverUserId),
                    identityProvider.issueRefreshToken(serverUserId, AccessServer.CLIENT_ID), AccessServer.CLIENT_ID,
                    identityProvider.getTokenEndpoint(), CancellationTokens.None));

            server.expireAccessTokens(serverUserId);
            // Log-off reaches the server with an expired access token; the empty mobile list then
            // shows that the flow refreshed at the identity provider and the unregistration went
            // through.
            Await.result(userManager.logOffAsync(userId, CancellationTokens.None));

            assertTrue(server.getMobileIds(userId).isEmpty());
            assertTrue(userManager.getUsers().isEmpty());
        }
    }
}
