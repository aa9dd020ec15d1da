package com.zallevo.mobile.auth;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/**
 * Handed in by the library's caller: gets a new access token for a user whose token was refused.
 */
public interface TokenRefreshHandler {

    /**
     * Resolves to the new access token, or null when none can be had.
     */
    Promise<String> refreshAuthenticationAsync(String userId, CancellationToken cancellationToken);

    /**
     * Called when the refresh failed for good; the user's stored token was dropped.
     */
    void onRefreshFailed(String userId);
}
