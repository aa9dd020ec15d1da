package net.dalsalix.mc.auth;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import net.dalsalix.mc.model.auth.AuthData;

/**
 * A layer of the sign-in chain: outer layers (token exchange, refresh flows) link to an inner one.
 */
public interface Authenticatable {

    /**
     * Adds authentication data, e.g. refresh data, for a requester that is already signed in.
     */
    void addAuthData(String requesterIdentifier, AuthData authData);

    /**
     * Signs in with the bearer token; resolves to the user id.
     */
    Promise<String> authenticateAsync(AuthData authData, CancellationToken cancellationToken);

    /**
     * The handler that this layer asks to refresh or sign out.
     */
    void setAuthenticationHandler(AuthenticationHandler authenticationHandler);
}
