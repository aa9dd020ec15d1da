/*
 * Logs a user on by authenticating, then registering the authenticated user, and yields the
 * registered user's id. Logout logs the user off and then removes the auth token whether or not
 * that worked. Registration errors remove the token before propagating, while logout errors are
 * logged and swallowed.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.utils.Log;

/**
 * Performs the logon process involving the {@link AuthenticationManager} and the {@link
 * InternalUserManager}.
 */
public class LogonManagerImpl implements LogonManager {

    private static final String TAG = LogonManager.class.getSimpleName();
    private final AuthenticationManager authenticationManager;
    private final InternalUserManager userManager;


    public LogonManagerImpl(AuthenticationManager authenticationManager,
                            InternalUserManager userManager) {
        this.authenticationManager = authenticationManager;
        this.userManager = userManager;
    }

    /**
     * catchOnUi is attached only to the inner registration chain, so authentication failures
     * propagate unchanged, while registration failures first remove the authenticated user's
     * token.
     */
    @Override
    public Promise<String> logonAsync(String authInformation, CancellationToken cancellationToken) {
        Log.d(TAG, "logonAsync");

        return Async.<InternalUser>firstAsync(() -> {
            Log.d(TAG, "start authentication");
            return authenticationManager.authenticateAsync(authInformation, cancellationToken);
        }).continueAsyncOnUi(user -> Async.<InternalUser>firstAsync(() -> {
            Log.d(TAG, "Authentication was successful. Register user");
            return userManager.registerUserAsync(user, cancellationToken);
        }).continueOnUi(registeredUser -> {
            Log.d(TAG, "User with id " + user.getId() + " was registered!");
            return registeredUser.getId();
        }).catchOnUi(e -> {
            // e may be a checked exception that the lambda cannot declare, so the rethrow is
            // routed through sneakyThrow.
            try {
                Log.e(TAG, "logonAsync failed ", e);

                // If registering the user fails, remove the auth-token.
                authenticationManager.removeAuthToken(user.getId());

                throw e;
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        })).continueOnUi(userId -> {
            Log.d(TAG, "logonAsync completed");
            return userId;
        });
    }

    @Override
    public Promise<Void> logoutAsync(String userId, CancellationToken cancellationToken) {
        // finallyOnUi comes before catchOnUi, so the token is removed even when logOff fails; the
        // catch then turns any failure into a null result.
        return Async.firstAsync(() -> userManager.logOff(userId, cancellationToken))
                .finallyOnUi(() -> authenticationManager.removeAuthToken(userId))

                // Ignore errors; an error is not forwarded to the client.
                .catchOnUi(e -> {
                    Log.w(TAG, "An error was encountered during the logout procedure.", e);
                    return null;
                })
                .asVoid();
    }

    @Override
    public void updateAccessToken(String userId, String accessToken) {
        authenticationManager.updateAccessToken(userId, accessToken);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
