package net.dalsalix.mc.auth;

import com.google.gson.reflect.TypeToken;
import com.zallevo.mobile.TapkeyEndpointConfig;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import net.dalsalix.mc.model.AuthConfig;
import net.dalsalix.mc.model.auth.AuthData;
import net.dalsalix.mc.model.auth.TokenRefreshResponse;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.GsonUtils;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.JSONRestHandler;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.rest.UriUtils;

/**
 * Authenticates via a linked Authenticatable and refreshes its tokens
 * using the refresh token and client id stored in the refresh data.
 */
public class AuthenticationTokenRefresher {
    private final UriFactory uriFactory;
    private final AsyncHttpRequestExecutor restExecutor;

    private Authenticatable inner;

    public AuthenticationTokenRefresher(TapkeyEndpointConfig tapkeyEndpointConfig, AsyncHttpRequestExecutor restExecutor) {
        this.uriFactory = new UriFactory(tapkeyEndpointConfig);
        this.restExecutor = restExecutor;
    }

    /**
     * Creates a refresh token based on a refresh token by adding the corresponding clientId to the refresh token
     * @param refreshToken the refresh token used by the refresher
     * @param clientId the client id corresponding to the refresh token
     * @return the refresh token used by the refresher
     */
    private String buildRefreshData(String refreshToken, String clientId)
    {
        // A null refresh token yields null refresh data. refreshAuthenticationAsync treats that as
        // nothing to refresh.
        String refreshData = null;
        if (refreshToken != null) {

            //prepare refresh data which contains clientId and refresh token
            Map<String, String> refreshDataObj = new HashMap<>();
            // These keys must match the ones read back in refreshAuthenticationAsync. The result
            // is one JSON object holding both values.
            refreshDataObj.put("client_id", clientId);
            refreshDataObj.put("refresh_token", refreshToken);

            // we need to serialize the refresh data
            refreshData = GsonUtils.toJson(refreshDataObj);
        }
        return refreshData;
    }

    private Promise<AuthConfig> queryAuthConfig(final CancellationToken cancellationToken){

        String authConfigUri = uriFactory.getAuthConfigUri();

        return new JSONRestHandler().executeRequest(
                restExecutor,
                authConfigUri,
                HttpRequest.HttpMethod.GET,
                null,
                AuthConfig.class,
                cancellationToken);
    }

    private Promise<AuthData> refreshAuthenticationAsync(final String tokenEndpoint, String refreshData, final CancellationToken cancellationToken) {

        // if refreshData is null, we cannot perform a refresh call
        if (refreshData == null) {
            // This resolves with a null AuthData instead of failing, so callers must handle a null
            // result.
            return Async.PromiseFromResult(null);
        }

        String clientId;

        HttpRequest request;
        try {
            //deserialize client id and refresh token from refresh data
            Type type = new TypeToken<Map<String, String>>(){}.getType();
            Map<String, String> refreshDataObj = GsonUtils.fromJson(refreshData, type);
            clientId = refreshDataObj.get("client_id");
            String refreshToken = refreshDataObj.get("refresh_token");

            String form = "client_id=" + UriUtils.urlEncode(clientId)
                    + "&grant_type=refresh_token"
                    + "&refresh_token=" + UriUtils.urlEncode(refreshToken);

            request = new HttpRequest.Builder()
                    .setMethod(HttpRequest.HttpMethod.POST)
                    .setUri(tokenEndpoint + "/token")
                    .setBody(form.getBytes("utf-8"))
                    .build();
        } catch (UnsupportedEncodingException e) {
            // cannot happen, utf8 is supported
            throw new RuntimeException(e);
        }

        return Async.firstAsync(() -> restExecutor.executeRequestAsync(request, cancellationToken)).continueOnUi((res) -> {
            // Only exactly 200 is accepted. Any other status, including other 2xx codes, fails the
            // refresh.
            if(res.getStatusCode() != 200) {
                throw new RuntimeException("OAuth token refresh failed with HTTP " + res.getStatusCode());
            }
            String data = new String(res.getData(), "utf-8");
            TokenRefreshResponse refreshInfo = GsonUtils.fromJson(data, TokenRefreshResponse.class);
            if(!"Bearer".equals(refreshInfo.token_type)) {
                throw new RuntimeException("Unexpected token type '" + refreshInfo.token_type + "'");
            }
            // The new refresh token is wrapped with the same client id. If the response carries no
            // refresh token, the refresh data becomes null and later refreshes resolve with null.
            return new AuthData(refreshInfo.access_token, buildRefreshData(refreshInfo.refresh_token, clientId));
        });
    }

    private Promise<AuthData> refreshToken(String refreshData, CancellationToken cancellationToken) {
        // The auth config is queried again on every refresh to get the current endpoint.
        return Async.firstAsync(() -> queryAuthConfig(cancellationToken)).continueAsyncOnUi((authConfig) -> refreshAuthenticationAsync(authConfig.getNativeTokenExchange().getEndpoint(), refreshData, cancellationToken));
    }

    private void verifyInitialized() {
        if(inner == null) {
            throw new IllegalStateException("Instance not linked to a downstream Authenticatable.");
        }
    }

    public Promise<String> authenticateAsync(final AuthData authData, String clientId, final CancellationToken cancellationToken) {
        verifyInitialized();

        //create refresh data for the given client id
        String refreshData = buildRefreshData(authData.getRefreshData(), clientId);
        AuthData authDataWithRefreshData = new AuthData(authData.getBearerToken(), refreshData);
        return this.inner.authenticateAsync(authDataWithRefreshData, cancellationToken);
    }

    /**
     * Plug the current authenticator to another authenticator.
     * @param inner Another instance that implements Authentiacatable.
     * @return Reference to this instance.
     */
    public AuthenticationTokenRefresher link(Authenticatable inner) {
        // Linking is allowed once. A second link, or a null argument, throws before any state
        // changes.
        if(this.inner != null)
            throw new IllegalStateException();

        if(inner == null)
            throw new IllegalArgumentException();

        this.inner = inner;
        this.inner.setAuthenticationHandler(new AuthenticationHandler() {
            @Override
            public Promise<AuthData> refreshAuthenticationAsync(String refreshData, CancellationToken cancellationToken) {
                return refreshToken(refreshData, cancellationToken);
            }

            @Override
            public Promise<Void> signOutAsync(String refreshData, CancellationToken cancellationToken) {
                //nothing to do
                return Async.PromiseFromResult(null);
            }
        });

        return this;
    }
}
