/*
 * Puts together a REST handler from a form request-body handler and a JSON response handler.
 * Accept comes from the response handler. Content type and body come only from the form handler,
 * and only when a request object is given.
 */
package net.dalsalix.mc.rest;

import java.lang.reflect.Type;

/**
 * REST handler whose request body and response body are handled by the given handlers.
 */
public class RestHandlerImpl<T> extends AbstractRestHandler {

    private final FormUrlencodedRequestBodyHandler requestBodyHandler;
    private final JsonResponseBodyHandler responseBodyHandler;

    public RestHandlerImpl(FormUrlencodedRequestBodyHandler requestBodyHandler, JsonResponseBodyHandler responseBodyHandler) {
        this.requestBodyHandler = requestBodyHandler;
        this.responseBodyHandler = responseBodyHandler;
    }

    @Override
    protected <TOut> TOut parseContent(byte[] data, Type type) {
        return responseBodyHandler.parseContent(data, type);
    }

    @Override
    protected <TIn> void addSpecificRequestData(HttpRequest.Builder requestBuilder, TIn requestObject) {
        // The Accept header is set first so it is present even when the form handler adds nothing
        // for a null request object.
        responseBodyHandler.addRequestData(requestBuilder);
        requestBodyHandler.addRequestData(requestBuilder, requestObject);
    }
}
