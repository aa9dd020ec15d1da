/*
 * Sends a REST call through an asynchronous HTTP executor and turns the HTTP response into either
 * a typed result or a thrown error. Subclasses supply the body encoding through
 * addSpecificRequestData and the decoding through parseContent. A transport failure is logged and
 * rethrown as a ServerCommunicationException. A status of 300 or above becomes a TkException,
 * built from the server's error body when that body parses into a descriptor with an error code.
 */
package net.dalsalix.mc.rest;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.model.TkErrorDescriptor;

import java.lang.reflect.Type;

import net.dalsalix.mc.manager.ServerCommunicationException;
import net.dalsalix.mc.utils.Log;

/**
 * REST handler for server calls.
 */
public abstract class AbstractRestHandler implements RestHandler {

    /**
     * Tag used for logging.
     */
    private static final String TAG = AbstractRestHandler.class.getSimpleName();

    /**
     * Builds the request, runs it, and chains two UI-thread steps on the promise. The first step
     * only sees failures of the HTTP call itself. The second step maps the status code to a result
     * or a TkException.
     */
    @Override
    public <TIn, TOut> Promise<TOut> executeRequest(AsyncHttpRequestExecutor httpRequestExecutor, String uri, HttpRequest.HttpMethod method,
                                                    TIn requestObject, Type returnType, CancellationToken cancellationToken) {

        HttpRequest.Builder requestBuilder = new HttpRequest.Builder();
        // The subclass fills in its body and headers before the URI and method are set on the same
        // builder.
        addSpecificRequestData(requestBuilder, requestObject);

        return

                httpRequestExecutor.executeRequestAsync(
                        requestBuilder
                                .setUri(uri)
                                .setMethod(method)
                                .build(),
                        cancellationToken)

                        .catchOnUi((e) -> {
                            // Only transport errors reach this step, because it is chained before
                            // the status check.
                            Log.e(TAG, "executing request failed", e);
                            throw new ServerCommunicationException(e);
                        })

                        .continueOnUi((httpResponse) -> {

                            // Redirects count as errors too. For example, 404 keeps the default
                            // code "RestHandler.ServerError", while 401 switches it to
                            // "RestHandler.Unauthorized".
                            if (httpResponse.getStatusCode() >= 300) {
                                // Default.
                                String errorCode = "RestHandler.ServerError";

                                if (httpResponse.getStatusCode() == 401) {
                                    errorCode = "RestHandler.Unauthorized";
                                }

                                // Any parse failure, or a descriptor without an error code, is
                                // discarded so that the generic error below is used.
                                TkErrorDescriptor errorDescription = null;
                                try {
                                    byte[] data = httpResponse.getData();
                                    if (data != null)
                                        errorDescription = parseContent(data, TkErrorDescriptor.class);

                                    if (errorDescription != null && errorDescription.getErrorCode() == null)
                                        errorDescription = null;
                                } catch (Exception e) {
                                    errorDescription = null;
                                }

                                if (errorDescription != null) {
                                    throw new TkException(errorDescription);
                                } else {
                                    // The fallback message reads, for example, "REST GET call to
                                    // '<uri>' returned response: 500 <body>". The raw body is also
                                    // passed separately, or null when there is none.
                                    throw new TkException(new TkErrorDescriptor(
                                            errorCode,
                                            "REST " + method
                                                    + " call to '" + uri + "' returned response: " + httpResponse.getStatusCode()
                                                    + " " + (httpResponse.getData() != null ? new String(httpResponse.getData()) : "null"),
                                            httpResponse.getData() != null ? new String(httpResponse.getData()) : null));
                                }
                            } else if (httpResponse.getStatusCode() == 204) {
                                // A 204 response has no content, so the result is null and
                                // parseContent is not called.
                                return null;
                            } else {
                                // Every other status below 300 is parsed into the caller's return
                                // type.
                                return parseContent(httpResponse.getData(), returnType);
                            }
                        });

    }

    /**
     * Converts response bytes to the given type. It is used both for successful results and for
     * error descriptors.
     */
    protected abstract <TOut> TOut parseContent(byte[] data, Type type);

    /**
     * Lets the subclass add request-specific data, such as a serialized body or headers, to the
     * builder.
     */
    protected abstract <TIn> void addSpecificRequestData(HttpRequest.Builder requestBuilder, TIn requestObject);
}
