package net.dalsalix.mc.rest;

import com.zallevo.mobile.concurrent.CancellationToken;

/**
 * Interface for executing HTTP requests.
 */
public interface HttpRequestExecutor {

    /**
     * Executes an HTTP request.
     *
     * @param httpRequest       The request to be executed.
     * @param cancellationToken A cancellation token that can be used to cancel the operation.
     * @return The response
     */
    HttpResponse executeRequest(HttpRequest httpRequest, CancellationToken cancellationToken);
}
