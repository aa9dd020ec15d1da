/*
 * Gives two ways to attach a user's credentials to requests: a wrapping executor that also handles
 * refresh, or a request interceptor.
 */
package net.dalsalix.mc.manager;

import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.HttpRequestInterceptor;

/**
 * Authenticates requests as a user.
 */
public interface HttpAuthenticationProvider {

    /**
     * An executor that sends the user's token and, on a 401, refreshes it and retries once.
     */
    AsyncHttpRequestExecutor applyAuthenticationWithRefresh(AsyncHttpRequestExecutor restExecutor, String userId);

    /**
     * Returns an interceptor bound to one user; unlike the executor above, nothing here promises a
     * refresh or retry.
     */
    HttpRequestInterceptor getAuthenticationInterceptor(String userId);
}
