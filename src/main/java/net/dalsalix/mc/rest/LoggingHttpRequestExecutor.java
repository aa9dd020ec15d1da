/*
 * Wraps another executor and logs, at debug level, the start of each request and its outcome with
 * the elapsed time. The outcome is either the status code or the exception message. The response
 * or exception from the wrapped executor is passed through unchanged.
 */
package net.dalsalix.mc.rest;

import com.zallevo.mobile.concurrent.CancellationToken;

import net.dalsalix.mc.utils.Log;

/**
 * HTTP request executor that can be used as a wrapper around another HTTP request executor to log the outgoing HTTP
 * traffic.
 */
public class LoggingHttpRequestExecutor implements HttpRequestExecutor {

    private final String TAG = LoggingHttpRequestExecutor.class.getSimpleName();

    private final HttpRequestExecutor inner;

    public LoggingHttpRequestExecutor(HttpRequestExecutor inner) {
        this.inner = inner;
    }

    @Override
    public HttpResponse executeRequest(HttpRequest httpRequest, CancellationToken cancellationToken) {
        // Elapsed time is measured in wall-clock milliseconds.
        long requestStartTime = System.currentTimeMillis();

        try {
            Log.d(TAG, "Request " + httpRequest.getMethod() + " '" + httpRequest.getUri() + "' started.");

            HttpResponse response = inner.executeRequest(httpRequest, cancellationToken);

            long duration = System.currentTimeMillis() - requestStartTime;
            Log.d(TAG,
                    "Request " + httpRequest.getMethod() + " '" + httpRequest.getUri() + "' completed with code "
                            + response.getStatusCode() + " after " + duration + "ms.");

            return response;
        } catch (Exception e) {
            // Only Exceptions are logged here. Errors propagate without a completion log entry.
            long duration = System.currentTimeMillis() - requestStartTime;
            Log.d(TAG,
                    "Request " + httpRequest.getMethod() + " '" + httpRequest.getUri() + "' completed with exception '"
                            + e.getMessage() + "' after " + duration + "ms.");

            // The same exception is rethrown after logging, so callers see exactly what the inner
            // executor threw.
            throw e;
        }
    }
}
