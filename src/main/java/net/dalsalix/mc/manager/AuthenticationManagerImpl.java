/*
 * Checks bearer access tokens against the user-info endpoint, stores them per user id, and wraps
 * HTTP executors so requests carry the user's stored token and recover from an HTTP 401 by
 * refreshing it. Requests made through the provider's executors go to executeWithRefreshAsync. It
 * waits for any refresh already running for that user, sends the request, and on a 401 starts or
 * joins one shared refresh, then retries once with the new token. Two per-user maps are shared
 * state: pending refresh promises, so concurrent 401s trigger a single refresh, and cancellation
 * sources that removeAuthToken fires to cancel that user's in-flight requests.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.auth.TokenRefreshHandler;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenSource;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.error.TkException;

import java.util.HashMap;
import java.util.Map;

import net.dalsalix.mc.HttpAuthUtils;
import net.dalsalix.mc.dao.EntityDao;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.auth.AuthStorageData;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpRequestInterceptor;
import net.dalsalix.mc.rest.HttpResponse;
import net.dalsalix.mc.rest.HttpUtils;
import net.dalsalix.mc.rest.RestHandler;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.utils.Log;

/**
 * Handles authentication-related operations like verifying the user identity.
 */
public class AuthenticationManagerImpl implements AuthenticationManager
{
    private final static String TAG = AuthenticationManagerImpl.class.getSimpleName();

    /**
     * The partition key is always an empty string for this table.
     */
    private final static String PARTITION_KEY = "";

    /**
     * Used to store and retrieve auth tokens.
     */
    private final EntityDao<AuthStorageData> authDataDao;

    /**
     * Base executor to execute the authentication request.
     */
    private final AsyncHttpRequestExecutor restExecutor;

    /**
     * Used to construct URIs to backend services.
     */
    private final UriFactory uriFactory;

    private final RestHandler restHandler;

    private TokenRefreshHandler tokenRefreshHandler;

    /**
     * Holds one entry per user while a refresh runs; the entry is removed when the refresh promise
     * settles, so a later 401 starts a new refresh.
     */
    private Map<String, Promise<Boolean>> pendingRefreshsByUserId = new HashMap<>();

    /**
     * Created lazily on the first authenticated request for each user, then cancelled and dropped
     * by removeAuthToken; a later request creates a new one.
     */
    private Map<String, CancellationTokenSource> logoutCancellationTokensByUserId = new HashMap<>();

    public AuthenticationManagerImpl(
            UriFactory uriFactory,
            EntityDao<AuthStorageData> authDataDao,
            AsyncHttpRequestExecutor restExecutor,
            RestHandler restHandler,
            TokenRefreshHandler tokenRefreshHandler)
    {
        this.uriFactory = uriFactory;
        this.authDataDao = authDataDao;
        this.restExecutor = restExecutor;
        this.restHandler = restHandler;
        this.tokenRefreshHandler = tokenRefreshHandler;
    }

    /**
     * Resolves with the first response, or with the retried response after a successful refresh;
     * the retry is not checked for 401 again, so a request is sent at most twice.
     */
    private Promise<HttpResponse> executeWithRefreshAsync(final AsyncHttpRequestExecutor restExecutor, final String userId, final HttpRequest request, final CancellationToken cancellationToken){
        // Check for a pending token refresh for this user.
        Promise<Boolean> tokenRefreshPromise = pendingRefreshsByUserId.get(userId);
        Promise ongoingRefresh;
        if(tokenRefreshPromise == null){
            ongoingRefresh = Async.first();
        }
        else {
            // There is a refresh in progress, we will wait for their conclusion to try an execution.
            Log.d(TAG, "executeRequestAsync: Waiting for a pending token refresh before executing the request.");
            // Errors of the pending refresh are mapped to null, so a refresh that fails for
            // another request does not fail this one; it goes on with whatever token is stored.
            ongoingRefresh = tokenRefreshPromise.catchOnUi((ex) -> null);
        }

        return ongoingRefresh.continueAsyncOnUi((o)->{

            // Stored data is read only after any pending refresh has settled, so the request picks
            // up a token that refresh just saved.
            AuthStorageData authData = authDataDao.get(PARTITION_KEY, userId);
            if(authData == null){
                return Async.PromiseFromException(new RuntimeException("User authentication is unknown."));
            }

            CancellationTokenSource userCancellationToken = logoutCancellationTokensByUserId.get(userId);
            if(userCancellationToken == null){
                userCancellationToken = new CancellationTokenSource();
                logoutCancellationTokensByUserId.put(userId, userCancellationToken);
            }

            // With no caller token only the logout token applies; otherwise the request is
            // cancelled when either the caller's token or the user's logout token fires.
            final CancellationToken effectiveCancellationToken = cancellationToken == null ? userCancellationToken.getToken() : CancellationTokens.any(cancellationToken, userCancellationToken.getToken());

            return Async.<AsyncHttpRequestExecutor>first(()->
                    HttpAuthUtils.applyBearerAuthentication(restExecutor, authData.getAccessToken()))
                            .continueAsyncOnUi((executor)->executor.executeRequestAsync(request, effectiveCancellationToken))
                            .continueAsyncOnUi((HttpResponse response) -> {
                                // A refresh starts only on a 401 with a refresh handler set; any
                                // other status, or no handler, returns the response unchanged.
                                if (response.getStatusCode() == 401 && tokenRefreshHandler != null) {
                                    Promise<Boolean> refreshOp = pendingRefreshsByUserId.get(userId);
                                    if(refreshOp == null){
                                        Log.d(TAG, "executeRequestAsync: Request failed with HTTP 401. Trying to refresh the authentication token.");
                                        refreshOp = refreshAuthenticationAsync(userId, effectiveCancellationToken);
                                        // The unwrapped promise is stored so concurrent 401s wait
                                        // on the same refresh, while the finallyOnUi wrapper
                                        // clears the entry once it settles.
                                        pendingRefreshsByUserId.put(userId, refreshOp);
                                        refreshOp = refreshOp.finallyOnUi(()-> pendingRefreshsByUserId.remove(userId));
                                    }
                                    else{
                                        Log.d(TAG, "executeRequestAsync: Request failed with HTTP 401. Waiting for pending token refresh to complete.");
                                    }

                                    // When done, try again or accept the response
                                    return refreshOp.continueAsyncOnUi((Boolean refreshedToken) -> {
                                        // A refresh that yields false leaves the caller with the
                                        // original 401 response. This covers a handler that
                                        // returned null, a malformed token and a caught error.
                                        if(!refreshedToken)
                                            return Async.PromiseFromResult(response);

                                        // Read again because refreshAuthenticationAsync saved the
                                        // new token under the same user id before resolving true.
                                        AuthStorageData newAuthData = authDataDao.get(PARTITION_KEY, userId);
                                        return HttpAuthUtils.applyBearerAuthentication(restExecutor, newAuthData.getAccessToken())
                                                .executeRequestAsync(request, effectiveCancellationToken);
                                    });
                                }
                                return Async.PromiseFromResult(response);
                            });
        });


    }

    /**
     * Resolves true only after a plausible new token was stored; failures resolve false rather
     * than rejecting, since the catch step returns false.
     */
    private Promise<Boolean> refreshAuthenticationAsync(String userId, CancellationToken cancellationToken){
        return Async.firstAsync(() -> {
            if (tokenRefreshHandler == null)
                return Async.PromiseFromResult(null);

            return tokenRefreshHandler.refreshAuthenticationAsync(userId, cancellationToken);

        }).continueOnUi((String newToken) -> {
            if (newToken == null)
                return false;

            // A returned token that fails the format check is not stored, so the previous token
            // stays in place.
            if (!HttpAuthUtils.isBearerTokenPatternPlausible(newToken)) {
                Log.e(TAG, "Received access token of unexpected format during token refresh.");
                return false;
            }

            // Save the new token.
            authDataDao.put(PARTITION_KEY, userId, new AuthStorageData(newToken));
            return true;

        }).catchOnUi((e) -> {
            Throwable syncSrcException = e.getSyncSrcException();
            Log.e(TAG, "Token refresh failed.", syncSrcException);

            // If the token refresh failed for good, drop the stored auth data and notify the handler.
            if (syncSrcException instanceof TkException) {
                // Only a TkException carrying the token-refresh-failed error code deletes the
                // user's stored auth data and calls onRefreshFailed; other errors keep the old
                // token, so a later request can try again.
                TkException tkException = (TkException) syncSrcException;
                if (tkException.getErrorCode().equals("AuthenticationErrorCodes.TokenRefreshFailed")) {
                    authDataDao.remove(PARTITION_KEY, userId);
                    tokenRefreshHandler.onRefreshFailed(userId);
                }
            }

            return false;
        });
    }

    // region AuthenticationManager

    @Override
    public Promise<InternalUser> authenticateAsync(final String accessToken, final CancellationToken cancellationToken)
    {
        // Return a promise with the resolved user. Upon any error, we will just reject.
        return Async.first(() -> {
            // Check the parameters.
            if(accessToken == null || !HttpAuthUtils.isBearerTokenPatternPlausible(accessToken))
                throw new IllegalArgumentException("access token is null or of unexpected format");

            // We need to set up the authentication of the temporary executor.
            // This is necessary in order to use the REST handler correctly.
            return HttpAuthUtils.applyBearerAuthentication(restExecutor, accessToken);


        }).continueAsyncOnUi((asyncHttpRequestExecutor) -> {
            // The token is checked only by sending a POST with no body to the user-info endpoint;
            // a failed call is logged and rethrown, so the returned promise rejects.
            String absoluteUserInfoUri = this.uriFactory.getUserInfoUri(false);
            // Obtain the authenticated user.
            return this.restHandler.<Void, InternalUser>executeRequest(asyncHttpRequestExecutor, absoluteUserInfoUri,
                    HttpRequest.HttpMethod.POST, null, InternalUser.class, cancellationToken)
                    .catchOnUi(ex -> {
                        android.util.Log.e(TAG, "Failed to authenticateAsync", ex);
                        throw ex;
                    });

        }).continueOnUi((user) -> {
            // The token is stored only once the server returns a user with an id, and it is keyed
            // by that id, replacing any token stored for the same user.
            if(user == null || user.getId() == null){
                throw new RuntimeException("no user returned");
            }

            // Save the new token.
            authDataDao.put(PARTITION_KEY, user.getId(), new AuthStorageData(accessToken));
            return user;
        });
    }

    private final HttpAuthenticationProvider httpAuthenticationProvider =
            new HttpAuthenticationProvider()
    {
        @Override
        public AsyncHttpRequestExecutor applyAuthenticationWithRefresh(
                AsyncHttpRequestExecutor restExecutor, String userId)
        {
            // Without a user id the executor is returned unwrapped, so requests go out with no
            // bearer token and no refresh handling.
            if (userId == null)
                return restExecutor;

            return new AsyncHttpRequestExecutor()
            {
                @Override
                public Promise<HttpResponse> executeRequestAsync(HttpRequest request, CancellationToken cancellationToken)
                {
                    // Each request runs through executeWithRefreshAsync, which reads the stored
                    // token when the request is sent rather than capturing it here, so refreshed
                    // tokens apply to later requests.
                    return executeWithRefreshAsync(restExecutor, userId, request, cancellationToken);
                }

                @Override
                public AsyncHttpRequestExecutor withInterceptor(HttpRequestInterceptor interceptor)
                {
                    return HttpUtils.applyRequestInterceptor(this, interceptor);
                }
            };
        }

        @Override
        public HttpRequestInterceptor getAuthenticationInterceptor(String userId)
        {
            if(userId == null){
                return (request)->request;
            }

            // Unlike the refreshing executor, this interceptor captures the token stored now, so a
            // later refresh does not update it; a user with no stored data throws here.
            AuthStorageData authData = authDataDao.get(PARTITION_KEY, userId);
            if(authData == null){
                throw new IllegalStateException("auth data not found for user");
            }

            return HttpAuthUtils.getBearerAuthenticationInterceptor(authData.getAccessToken());
        }
    };

    @Override
    public HttpAuthenticationProvider getHttpAuthenticationProvider()
    {
        return httpAuthenticationProvider;
    }

    @Override
    public boolean removeAuthToken(String userId)
    {
        // Cancelling the user's logout source aborts that user's in-flight requests through the
        // combined token built in executeWithRefreshAsync, even when no auth data is stored.
        CancellationTokenSource logoutCancellationToken = logoutCancellationTokensByUserId.get(userId);
        if(logoutCancellationToken != null){
            logoutCancellationToken.requestCancellation();
            logoutCancellationTokensByUserId.remove(userId);
        }

        // Remove the stored auth data for this user.
        if (authDataDao.get(PARTITION_KEY, userId) == null)
            return false;

        // Returns true only when stored data existed and was removed.
        authDataDao.remove(PARTITION_KEY, userId);
        return true;
    }

    @Override
    public void updateAccessToken(String userId, String accessToken)
    {
        // Uses the same null and format check as authenticateAsync, but stores the token directly
        // without asking the server.
        if(accessToken == null || !HttpAuthUtils.isBearerTokenPatternPlausible(accessToken))
            throw new IllegalArgumentException("unexpected access token format");

        authDataDao.put(PARTITION_KEY, userId, new AuthStorageData(accessToken));
    }

    @Override
    public void setDefaultTokenRefreshHandler(TokenRefreshHandler tokenRefreshHandler)
    {
        // The handler that the library's caller handed in wins.
        if (this.tokenRefreshHandler == null)
            this.tokenRefreshHandler = tokenRefreshHandler;
    }

    // endregion
}
