/*
 * The JSON half of a composed REST handler. It sets Accept and parses the body the same way as
 * JSONRestHandler.
 */
package net.dalsalix.mc.rest;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * Asks for JSON and reads the response body as JSON.
 */
public class JsonResponseBodyHandler {

    public void addRequestData(HttpRequest.Builder requestBuilder) {
        requestBuilder.setAccept("application/json");
    }

    public <T> T parseContent(byte[] data, Type type) {
        // Null data or a null type gives null.
        if (data == null || type == null)
            return null;

        return GsonUtils.fromJson(new String(data, StandardCharsets.UTF_8), type);
    }
}
