/*
 * Declares token handling per user: an asynchronous, cancellable check of an access token that
 * yields its user, replacing or removing a stored token by user id, and the provider used for HTTP
 * authentication.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.auth.TokenRefreshHandler;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import net.dalsalix.mc.model.InternalUser;

/**
 * Verifies access tokens with the server and keeps them per user.
 */
public interface AuthenticationManager {

    Promise<InternalUser> authenticateAsync(String accessToken, CancellationToken cancellationToken);

    HttpAuthenticationProvider getHttpAuthenticationProvider();

    boolean removeAuthToken(String userId);

    void updateAccessToken(String userId, String accessToken);

    /**
     * Refreshes tokens when the library's caller handed in no TokenRefreshHandler.
     */
    void setDefaultTokenRefreshHandler(TokenRefreshHandler tokenRefreshHandler);
}
