/*
 * Form-style encoding through URLEncoder, so a space becomes '+' rather than "%20".
 */
package net.dalsalix.mc.rest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UriUtils {

    /**
     * URL-encodes a value as UTF-8. Null is encoded as the empty string.
     */
    public static String urlEncode(String value) {
        if (value == null)
            return "";

        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available in Java; the wrap only spares callers the checked
            // exception.
            throw new RuntimeException(e);
        }
    }
}
