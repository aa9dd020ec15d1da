/*
 * Implements the public user manager by handing logon, logoff and token updates to the logon
 * manager, while keeping each user's refresh data in a map keyed by user id. The constructor
 * registers an inner token refresh handler with the authentication manager as the default. That
 * handler uses the current AuthenticationHandler and the stored refresh data to obtain a new
 * bearer token. Refresh data enters the map through addAuthData, authenticateAsync and successful
 * refreshes. It leaves the map on log-off or when a refresh fails.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.auth.TokenRefreshHandler;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.manager.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.auth.AuthenticationHandler;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.auth.AuthData;

/**
 * The public face of the user managers. As the innermost link of a sign-in chain it keeps each
 * user's refresh data, and its chain's AuthenticationHandler refreshes a refused token unless the
 * library's caller handed in a TokenRefreshHandler.
 */
public class UserManagerImpl implements UserManager {

    private final InternalUserManager internalUserManager;
    private final LogonManager logonManager;

    /**
     * Maps a user id to that user's refresh data; there is at most one entry per user, and a later
     * put replaces the earlier value.
     */
    private final Map<String, String> refreshDataByUserId = new HashMap<>();
    /**
     * Null until setAuthenticationHandler is called; while it is null, refreshes return null and
     * log-off skips the sign-out step.
     */
    private AuthenticationHandler authenticationHandler;

    public UserManagerImpl(InternalUserManager internalUserManager, LogonManager logonManager,
                           AuthenticationManager authenticationManager) {
        this.internalUserManager = internalUserManager;
        this.logonManager = logonManager;
        // The handler field is already set here even though it is declared below, because instance
        // field initialisers run before the constructor body.
        authenticationManager.setDefaultTokenRefreshHandler(tokenRefreshHandler);
    }

    private final TokenRefreshHandler tokenRefreshHandler = new TokenRefreshHandler() {
        @Override
        public Promise<String> refreshAuthenticationAsync(String userId, CancellationToken cancellationToken) {
            String refreshData = refreshDataByUserId.get(userId);
            // Without a handler or stored refresh data there is nothing to refresh with, so the
            // promise completes with a null token instead of failing.
            if (authenticationHandler == null || refreshData == null)
                return Async.PromiseFromResult(null);

            return authenticationHandler.refreshAuthenticationAsync(refreshData, cancellationToken)
                    .continueOnUi(authData -> {
                        // A null answer keeps the old refresh data and yields a null token.
                        if (authData == null)
                            return null;
                        // The stored refresh data is replaced only when the answer brings new
                        // data; otherwise the old value stays for the next refresh.
                        if (authData.getRefreshData() != null)
                            refreshDataByUserId.put(userId, authData.getRefreshData());
                        return authData.getBearerToken();
                    });
        }

        @Override
        public void onRefreshFailed(String userId) {
            // Dropping the refresh data makes every later refresh for this user return null at
            // once, until new refresh data is added.
            refreshDataByUserId.remove(userId);
        }
    };

    @Override
    public Promise<String> logOnAsync(String accessToken, CancellationToken cancellationToken) {
        return logonManager.logonAsync(accessToken, cancellationToken);
    }

    @Override
    public Promise<Void> logOffAsync(String userId, CancellationToken cancellationToken) {
        // The handler is read before logout starts, so the sign-out uses the handler that was set
        // at call time even if it is replaced meanwhile.
        AuthenticationHandler handler = authenticationHandler;

        return logonManager.logoutAsync(userId, cancellationToken)
                .continueAsyncOnUi(v -> {
                    // The refresh data is removed even when no sign-out follows; when the handler
                    // exists, the sign-out receives the removed value.
                    String refreshData = refreshDataByUserId.remove(userId);
                    return handler == null || refreshData == null
                            ? Async.PromiseFromResult(null)
                            : handler.signOutAsync(refreshData, cancellationToken);
                });
    }

    @Override
    public List<String> getUsers() {
        // Builds a new list of ids on every call, so changing it leaves the stored users
        // untouched.
        List<String> userIds = new ArrayList<>();
        for (InternalUser user : internalUserManager.getUsers())
            userIds.add(user.getId());
        return userIds;
    }

    @Override
    public void updateAccessToken(String userId, String accessToken) {
        logonManager.updateAccessToken(userId, accessToken);
    }

    // region Authenticatable

    @Override
    public void addAuthData(String requesterIdentifier, AuthData authData) {
        // Each part is applied only when present. For example, AuthData with a token and null
        // refresh data updates the token and keeps the refresh data already stored.
        if (authData.getBearerToken() != null)
            logonManager.updateAccessToken(requesterIdentifier, authData.getBearerToken());
        if (authData.getRefreshData() != null)
            refreshDataByUserId.put(requesterIdentifier, authData.getRefreshData());
    }

    @Override
    public Promise<String> authenticateAsync(AuthData authData, CancellationToken cancellationToken) {
        // The user id is known only after logon succeeds, so the refresh data is stored in the
        // continuation under that id.
        return logonManager.logonAsync(authData.getBearerToken(), cancellationToken)
                .continueOnUi(userId -> {
                    if (authData.getRefreshData() != null)
                        refreshDataByUserId.put(userId, authData.getRefreshData());
                    return userId;
                });
    }

    @Override
    public void setAuthenticationHandler(AuthenticationHandler authenticationHandler) {
        this.authenticationHandler = authenticationHandler;
    }

    // endregion
}
