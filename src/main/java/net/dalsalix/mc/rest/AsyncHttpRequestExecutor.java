/*
 * Promise-based HTTP execution; withInterceptor lets a caller rewrite each request before it is
 * sent without changing the executor itself.
 */
package net.dalsalix.mc.rest;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/**
 * Executes HTTP requests asynchronously.
 */
public interface AsyncHttpRequestExecutor {

    Promise<HttpResponse> executeRequestAsync(HttpRequest httpRequest, CancellationToken cancellationToken);

    /**
     * Returns an executor that passes each request through the interceptor first.
     */
    AsyncHttpRequestExecutor withInterceptor(HttpRequestInterceptor httpRequestInterceptor);
}
