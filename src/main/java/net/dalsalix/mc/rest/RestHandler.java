package net.dalsalix.mc.rest;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.lang.reflect.Type;

/**
 * Executes a REST call over the given executor and maps the response body to returnType.
 */
public interface RestHandler {

    <TIn, TOut> Promise<TOut> executeRequest(AsyncHttpRequestExecutor httpRequestExecutor, String uri, HttpRequest.HttpMethod method,
                                             TIn requestObject, Type returnType, CancellationToken cancellationToken);
}
