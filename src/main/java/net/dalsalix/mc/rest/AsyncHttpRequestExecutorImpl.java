/*
 * Adapts a blocking HttpRequestExecutor to the promise interface. Each request runs the inner
 * executor on the pool behind Async.executeAsync. Interception is delegated to HttpUtils.
 */
package net.dalsalix.mc.rest;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/**
 * Runs a blocking HTTP request executor on the async thread pool.
 */
public class AsyncHttpRequestExecutorImpl implements AsyncHttpRequestExecutor {

    private final HttpRequestExecutor inner;

    public AsyncHttpRequestExecutorImpl(HttpRequestExecutor inner) {
        this.inner = inner;
    }

    @Override
    public Promise<HttpResponse> executeRequestAsync(HttpRequest httpRequest, CancellationToken cancellationToken) {
        // The cancellation token is handed to the inner executor, so cancellation only takes
        // effect where that executor checks it.
        return Async.executeAsync(() -> inner.executeRequest(httpRequest, cancellationToken));
    }

    @Override
    public AsyncHttpRequestExecutor withInterceptor(HttpRequestInterceptor httpRequestInterceptor) {
        return HttpUtils.applyRequestInterceptor(this, httpRequestInterceptor);
    }
}
