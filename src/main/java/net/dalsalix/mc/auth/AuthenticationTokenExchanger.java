/*
 * Exchanges an external bearer token for an identity token and then authenticates a linked
 * downstream Authenticatable with the result. authenticateAsync runs three ordered steps: it
 * fetches the auth config with a GET, posts a form to the config's native token exchange endpoint,
 * and hands the returned bearer token to inner.authenticateAsync. link must be called before
 * authenticateAsync. link also registers a handler on inner, so inner's refresh requests come back
 * here: refreshToken asks the outer handler for a fresh external token and exchanges it again.
 * setAuthenticationHandler must supply that outer handler before inner asks for a refresh or
 * sign-out.
 */
package net.dalsalix.mc.auth;

import com.zallevo.mobile.TapkeyEndpointConfig;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import net.dalsalix.mc.model.AuthConfig;
import net.dalsalix.mc.model.auth.AuthData;
import net.dalsalix.mc.model.auth.TokenExchangeResponse;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.FormUrlencodedRequestBodyHandler;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.JSONRestHandler;
import net.dalsalix.mc.rest.JsonResponseBodyHandler;
import net.dalsalix.mc.rest.RestHandlerImpl;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.rest.UriUtils;
import net.dalsalix.mc.utils.Log;

/**
 * Allows to exchange an external access token for an Tapkey identity
 * before it is passed to the inner layer.
 */
public class AuthenticationTokenExchanger
        implements Authenticatable {
    private static final String TAG = AuthenticationTokenExchanger.class.getSimpleName();
    private final TapkeyEndpointConfig endpointConfig;
    private final AsyncHttpRequestExecutor restExecutor;
    /**
     * Sent as the provider field of every exchange form.
     */
    private final String ipId;
    /**
     * Sent as the scope field on both the first exchange and every refresh exchange.
     */
    private final String scopes;

    private Authenticatable inner;
    /**
     * Set by setAuthenticationHandler; used to refresh or sign out the external identity.
     */
    private AuthenticationHandler outerRefreshHandler;

    public AuthenticationTokenExchanger(
            TapkeyEndpointConfig endpointConfig,
            AsyncHttpRequestExecutor restExecutor,
            String ipId,
            String scopes) {

        this.endpointConfig = endpointConfig;
        this.restExecutor = restExecutor;
        this.ipId = ipId;
        this.scopes = scopes;
    }

    /** Exchange external authentication data to Tapkey identity  */
    private Promise<AuthData> exchangeTokenAsync(AuthConfig authConfig,
                                                 AuthData incomingAuthData,
                                                 String scopes,
                                                 final CancellationToken cancellationToken) {

        // Without the native exchange section there is no endpoint or grant type, so the promise
        // fails before any request is sent.
        if(authConfig.getNativeTokenExchange() == null) {
            return Async.PromiseFromException(new RuntimeException("configuration for native token exchange not found"));
        }
        // Builds, for example,
        // grant_type=<g>&scope=<s>&subject_token=<bearer>&provider=<ipId>&subject_token_type=jwt,
        // with each dynamic value URL-encoded; client_id is appended only when the config has one.
        String form = "grant_type=" + UriUtils.urlEncode(authConfig.getNativeTokenExchange().getGrantType())
                + "&scope=" + UriUtils.urlEncode(scopes)
                + "&subject_token=" + UriUtils.urlEncode(incomingAuthData.getBearerToken())
                + "&provider=" + UriUtils.urlEncode(ipId)
                + "&subject_token_type=jwt";

        if(authConfig.getNativeTokenExchange().getClientId() != null) {
            form += "&client_id=" + UriUtils.urlEncode(authConfig.getNativeTokenExchange().getClientId());
        }

        // The lambda below can only capture an effectively final variable, and form is reassigned
        // above.
        final String formCopy = form;

        return Async.firstAsync(() ->
                new RestHandlerImpl<TokenExchangeResponse>(
                        new FormUrlencodedRequestBodyHandler(),
                        new JsonResponseBodyHandler())
                        .<String, TokenExchangeResponse>executeRequest(
                                restExecutor,
                                authConfig.getNativeTokenExchange().getEndpoint(),
                                HttpRequest.HttpMethod.POST,
                                formCopy,
                                TokenExchangeResponse.class,
                                cancellationToken)
        ).continueOnUi(json -> {

            // A response that is not of Bearer type, or that has no access token, fails the
            // exchange instead of producing an AuthData with a null token.
            if(!"Bearer".equals(json.token_type)
                    || json.access_token == null) {
                throw new RuntimeException("couldn't exchange authentication token");
            }

            // Keeps the incoming refresh data, not anything from the exchange response, so later
            // refreshes go through the outer handler with the external refresh data.
            return new AuthData(json.access_token, incomingAuthData.getRefreshData());
        });
    }

    private Promise<AuthConfig> queryAuthConfig(final CancellationToken cancellationToken){
        // The config is fetched fresh on every authenticate and refresh call; nothing is cached.
        String authConfigUri = new UriFactory(endpointConfig).getAuthConfigUri();
        return new JSONRestHandler().executeRequest(
                this.restExecutor,
                authConfigUri,
                HttpRequest.HttpMethod.GET,
                null,
                AuthConfig.class,
                cancellationToken);
    }

    private Promise<AuthData> refreshToken(String refreshData, CancellationToken cancellationToken) {

        Log.d(TAG, "refreshToken");

        // Both promises are created as arguments, so the config query and the outer refresh both
        // start before either finishes. The continuation gets the config as value 1 and the
        // refreshed external AuthData as value 2. Each catch logs and rethrows, so any failure
        // still fails the returned promise.
        return Async.whenBoth(queryAuthConfig(cancellationToken)
                .catchOnUi((ex) -> {
                    Log.e(TAG, "refreshToken: failed to query config", ex);
                    throw ex;
                }), outerRefreshHandler.refreshAuthenticationAsync(refreshData, cancellationToken)
                .catchOnUi((ex) -> {
                    Log.e(TAG, "refreshToken: failed to refresh authentication", ex);
                    throw ex;
                })).continueAsyncOnUi((paramTuple) -> {
            Log.d(TAG, "refreshToken: start exchange token");
            return exchangeTokenAsync(
                    paramTuple.getValue1(),
                    paramTuple.getValue2(),
                    this.scopes,
                    cancellationToken)
                    .catchOnUi((ex) -> {
                        Log.e(TAG, "refreshToken: failed to exchange token", ex);
                        throw ex;
                    });
        });
    }

    /**
     * No request is made here; sign-out is passed unchanged to the outer handler.
     */
    private Promise<Void> signOutInnerAsync(String refreshData, CancellationToken cancellationToken) {
        return outerRefreshHandler.signOutAsync(refreshData, cancellationToken);
    }

    private void verifyInitialized() {
        if(inner == null) {
            throw new IllegalStateException("Instance not linked to a downstream Authenticatable.");
        }
    }

    @Override
    public void addAuthData(String requesterIdentifier, AuthData authData) {
        // Drops the bearer token and passes on only the refresh data, so inner never stores the
        // external access token.
        inner.addAuthData(requesterIdentifier, new AuthData(null, authData.getRefreshData()));
    }

    @Override
    public Promise<String> authenticateAsync(final AuthData incomingAuthData, final CancellationToken cancellationToken) {

        // Fails fast, before any network call, when link has not been called.
        verifyInitialized();

        Log.d(TAG, "authenticateAsync");

        // The order matters: the exchange needs the config from the first step, and inner needs
        // the exchanged token from the second.
        return Async.firstAsync(() -> queryAuthConfig(cancellationToken)
                .catchOnUi((ex) -> {
                    Log.e(TAG, "Failed to query config", ex);
                    throw ex;
                })).continueAsyncOnUi((authConfig) -> {
            Log.d(TAG, "Configuration queried");
            return exchangeTokenAsync(
                    authConfig,
                    incomingAuthData,
                    this.scopes,
                    cancellationToken)
                    .catchOnUi((ex) -> {
                        Log.e(TAG, "authenticateAsync: failed to exchange token", ex);
                        throw ex;
                    });
        }).continueAsyncOnUi((authData) -> {
            Log.d(TAG, "Token successful exchanged");
            return inner.authenticateAsync(authData, cancellationToken)
                    .catchOnUi((ex) -> {
                        Log.e(TAG, "authenticateAsync: failed to exchange data", ex);
                        throw ex;
                    });
        });
    }

    /**
     * Allowed only once per instance: a second call throws IllegalStateException, and a null
     * argument throws IllegalArgumentException. It returns this so construction and linking can be
     * chained.
     */
    public AuthenticationTokenExchanger link(Authenticatable inner) {
        if(this.inner != null) {
            throw new IllegalStateException();
        }

        if(inner == null) {
            throw new IllegalArgumentException();
        }

        this.inner = inner;
        // Routes inner's refresh and sign-out requests back through this exchanger, so a refreshed
        // external token is always exchanged before inner sees it.
        this.inner.setAuthenticationHandler(new AuthenticationHandler() {
            @Override
            public Promise<AuthData> refreshAuthenticationAsync(String refreshData, CancellationToken cancellationToken) {
                Log.d(TAG, "Refresh of authentication requested via AuthenticationHandler");
                // Refresh via the outer handler, then exchange the resulting token.
                return refreshToken(refreshData, cancellationToken);
            }

            @Override
            public Promise<Void> signOutAsync(String refreshData, CancellationToken cancellationToken) {
                Log.d(TAG, "Sign out requested via AuthenticationHandler");
                return signOutInnerAsync(refreshData, cancellationToken);
            }
        });

        return this;
    }

    @Override
    public void setAuthenticationHandler(AuthenticationHandler refreshHandler) {
        // Replaces any earlier handler. The new one is used only later, when inner asks for a
        // refresh or sign-out.
        this.outerRefreshHandler = refreshHandler;
    }
}
