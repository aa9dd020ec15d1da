/*
 * Turns an object into a form-encoded request body using its toString result; the handler does no
 * encoding of names or values itself.
 */
package net.dalsalix.mc.rest;

import java.nio.charset.StandardCharsets;

/**
 * Sends a ready-made form string (name=value pairs joined by '&') as the request body.
 */
public class FormUrlencodedRequestBodyHandler {

    public void addRequestData(HttpRequest.Builder requestBuilder, Object form) {
        // A null form leaves the builder untouched, so no content type is set either.
        if (form == null)
            return;

        requestBuilder
                .setContentType("application/x-www-form-urlencoded")
                .setBody(form.toString().getBytes(StandardCharsets.UTF_8));
    }
}
