/*
 * JSON request and response handling for the shared REST flow. Accept is always set to JSON. A
 * body is added only when a request object exists, and parsing decodes the bytes as UTF-8 before
 * handing them to GsonUtils.
 */
package net.dalsalix.mc.rest;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * REST handler that sends and receives JSON.
 */
public class JSONRestHandler extends AbstractRestHandler {

    private static final String CONTENT_TYPE = "application/json";

    @Override
    protected <TOut> TOut parseContent(byte[] data, Type type) {
        // A response without a body, or a call with no return type, yields null instead of a parse
        // error.
        if (data == null || type == null)
            return null;

        return GsonUtils.fromJson(new String(data, StandardCharsets.UTF_8), type);
    }

    @Override
    protected <TIn> void addSpecificRequestData(HttpRequest.Builder requestBuilder, TIn requestObject) {
        // Accept is set even for bodiless requests such as a GET.
        requestBuilder.setAccept(CONTENT_TYPE);

        if (requestObject != null) {
            requestBuilder
                    .setContentType(CONTENT_TYPE)
                    .setBody(GsonUtils.toJson(requestObject).getBytes(StandardCharsets.UTF_8));
        }
    }
}
