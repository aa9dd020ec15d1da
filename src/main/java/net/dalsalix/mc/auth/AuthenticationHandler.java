/*
 * Outer sign-in layers call back into this handler with the refresh data they were given.
 */
package net.dalsalix.mc.auth;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import net.dalsalix.mc.model.auth.AuthData;

/**
 * Refreshes or ends a sign-in, given the refresh data that was handed in with it.
 */
public interface AuthenticationHandler {

    /**
     * Resolves to fresh authentication data for the same sign-in.
     */
    Promise<AuthData> refreshAuthenticationAsync(String refreshData, CancellationToken cancellationToken);

    Promise<Void> signOutAsync(String refreshData, CancellationToken cancellationToken);
}
