package net.dalsalix.mc.auth;

import com.google.gson.reflect.TypeToken;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import net.dalsalix.mc.model.auth.AuthData;
import net.dalsalix.mc.model.auth.TokenRefreshResponse;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.GsonUtils;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.UriUtils;

/**
 * Hands externally obtained OAuth tokens to an inner Authenticatable and refreshes them directly
 * against the token endpoint stored in the refresh data. No auth config is queried.
 */
public class OAuthRefreshableFlow
{
    private final AsyncHttpRequestExecutor restExecutor;

    private Authenticatable inner;

    public OAuthRefreshableFlow(AsyncHttpRequestExecutor restExecutor) {
        this.restExecutor = restExecutor;
    }

    /**
     * Creates a refresh token based on a refresh token by adding the corresponding clientId to the refresh token
     * @param refreshToken the refresh token obtained from the id provider
     * @param clientId the client id corresponding to the refresh token
     * @param tokenEndpoint the token endpoint used by the id provider
     * @return the refresh token used by the refresher
     */
    private String buildRefreshData(String refreshToken, String clientId, String tokenEndpoint)
    {
        String refreshData = null;
        if (refreshToken != null) {

            //prepare refresh data which contains clientId, token endpoint and refresh token
            Map<String, String> refreshDataObj = new HashMap<>();
            refreshDataObj.put("client_id", clientId);
            refreshDataObj.put("refresh_token", refreshToken);
            // Keeping the endpoint in the refresh data makes a refresh self-contained. Key names
            // must match the ones read in refreshAuthenticationAsync.
            refreshDataObj.put("tokenEndpoint", tokenEndpoint);

            // we need to serialize the refresh data
            refreshData = GsonUtils.toJson(refreshDataObj);
        }
        return refreshData;
    }

    private Promise<AuthData> refreshAuthenticationAsync(String refreshData, CancellationToken cancellationToken) {

        // if refreshData is null, we cannot perform a refresh call
        if (refreshData == null) {
            // This resolves with a null AuthData instead of failing, so callers must handle a null
            // result.
            return Async.PromiseFromResult(null);
        }

        String clientId;
        String tokenEndpoint;

        HttpRequest request;
        try {
            //deserialize client id, token endpoint and refresh token from refresh data
            Type type = new TypeToken<Map<String, String>>(){}.getType();
            Map<String, String> refreshDataObj = GsonUtils.fromJson(refreshData, type);
            clientId = refreshDataObj.get("client_id");
            tokenEndpoint = refreshDataObj.get("tokenEndpoint");
            String refreshToken = refreshDataObj.get("refresh_token");

            String form = "client_id=" + UriUtils.urlEncode(clientId)
                    + "&grant_type=refresh_token"
                    + "&refresh_token=" + UriUtils.urlEncode(refreshToken);

            request = new HttpRequest.Builder()
                    .setMethod(HttpRequest.HttpMethod.POST)
                    .setUri(tokenEndpoint)
                    .setBody(form.getBytes("utf-8"))
                    .build();
        } catch (UnsupportedEncodingException e) {
            // cannot happen, utf8 is supported
            throw new RuntimeException(e);
        }

        return Async.firstAsync(() -> restExecutor.executeRequestAsync(request, cancellationToken)).continueOnUi((res) -> {
            // Only exactly 200 is accepted. Any other status fails the refresh.
            if(res.getStatusCode() != 200) {
                throw new RuntimeException("OAuth token refresh failed with HTTP " + res.getStatusCode());
            }
            String data = new String(res.getData(), "utf-8");
            TokenRefreshResponse refreshInfo = GsonUtils.fromJson(data, TokenRefreshResponse.class);
            if(!"Bearer".equals(refreshInfo.token_type)) {
                throw new RuntimeException("Unexpected token type '" + refreshInfo.token_type + "'");
            }
            // The client id and endpoint carry over from the old refresh data. A response without
            // a refresh token yields null refresh data, which ends further refreshes.
            return new AuthData(refreshInfo.access_token, buildRefreshData(refreshInfo.refresh_token, clientId, tokenEndpoint));
        });
    }

    /**
     * There is nothing to revoke, so this returns an already completed promise.
     */
    private Promise<Void> signOutInternalAsync(String refreshData, CancellationToken cancellationToken) {
        //nothing to do
        return Async.first();
    }

    private void verifyInitialized() {
        if(inner == null) {
            throw new IllegalStateException("Instance not linked to a downstream Authenticatable.");
        }
    }

    public Promise<String> authenticateAsync(String accessToken,
                                             String refreshToken,
                                             String clientId,
                                             String tokenEndpoint,
                                             final CancellationToken cancellationToken) {
        verifyInitialized();

        //create refresh data for the given client id
        String refreshData = buildRefreshData(refreshToken, clientId, tokenEndpoint);
        AuthData authDataWithRefreshData = new AuthData(accessToken, refreshData);
        return this.inner.authenticateAsync(authDataWithRefreshData, cancellationToken);
    }

    /**
     * Plug the current authenticator to another authenticator.
     * @param inner Another instance that implements Authentiacatable.
     */
    public void link(Authenticatable inner) {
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
                return OAuthRefreshableFlow.this.refreshAuthenticationAsync(refreshData, cancellationToken);
            }

            @Override
            public Promise<Void> signOutAsync(String refreshData, CancellationToken cancellationToken) {
                return OAuthRefreshableFlow.this.signOutInternalAsync(refreshData, cancellationToken);
            }
        });
    }
}
