/*
 * Runs each REST call as a user. It asks the authentication provider to wrap the shared executor
 * with that user's authentication and refresh, then hands the wrapped executor, URI, method, body
 * and return type to the REST handler. The handler's promise is returned unchanged.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.lang.reflect.Type;

import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.RestHandler;

public class UserRestHandlerImpl implements UserRestHandler {

    private final RestHandler restHandler;
    private final AsyncHttpRequestExecutor restExecutor;
    private final HttpAuthenticationProvider httpAuthenticationProvider;

    public UserRestHandlerImpl(RestHandler restHandler, AsyncHttpRequestExecutor restExecutor,
                               HttpAuthenticationProvider httpAuthenticationProvider) {
        this.restHandler = restHandler;
        this.restExecutor = restExecutor;
        this.httpAuthenticationProvider = httpAuthenticationProvider;
    }

    @Override
    public <TIn, TOut> Promise<TOut> executeRequest(String userId, String uri, HttpRequest.HttpMethod method, TIn requestObject,
                                                    Type returnType, CancellationToken cancellationToken) {
        // The provider is asked for a wrapper on every request, so each call carries the
        // authentication of its own user id rather than one fixed when this handler was built.
        return restHandler.executeRequest(
                httpAuthenticationProvider.applyAuthenticationWithRefresh(restExecutor, userId),
                uri, method, requestObject, returnType, cancellationToken);
    }
}
