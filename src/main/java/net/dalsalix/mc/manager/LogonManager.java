/*
 * Logs on with authentication information to obtain a user id, logs users out, and replaces a
 * user's stored access token.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

public interface LogonManager {

    Promise<String> logonAsync(String authInformation, CancellationToken cancellationToken);

    Promise<Void> logoutAsync(String userId, CancellationToken cancellationToken);

    void updateAccessToken(String userId, String accessToken);
}
