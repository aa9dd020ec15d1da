/*
 * Builds the Authorization Bearer header for HTTP requests and checks whether a token string has
 * bearer syntax; the check is separate, and nothing here calls it before adding the header.
 */
package net.dalsalix.mc;

import java.util.Collections;
import java.util.regex.Pattern;

import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.HttpHeader;
import net.dalsalix.mc.rest.HttpRequestInterceptor;
import net.dalsalix.mc.rest.HttpUtils;

public class HttpAuthUtils {

    /**
     * The token syntax of a bearer credential (RFC 6750, b64token).
     */
    private static final Pattern BEARER_TOKEN_PATTERN = Pattern.compile("^[A-Za-z0-9\\-._~+/]+=*$");

    public static AsyncHttpRequestExecutor applyBearerAuthentication(AsyncHttpRequestExecutor executor, String accessToken) {
        return executor.withInterceptor(getBearerAuthenticationInterceptor(accessToken));
    }

    /**
     * The token is inserted as given; a null token yields the text "Bearer null".
     */
    public static HttpRequestInterceptor getBearerAuthenticationInterceptor(String accessToken) {
        return HttpUtils.buildRequestInterceptorFromHeaders(
                Collections.singletonList(new HttpHeader("Authorization", "Bearer " + accessToken)));
    }

    public static boolean isBearerTokenPatternPlausible(String token) {
        // "abc.DEF-_~+/==" passes, while "==" alone, "a b" or null fail, since at least one token
        // character must precede any trailing '='.
        return token != null && BEARER_TOKEN_PATTERN.matcher(token).matches();
    }
}
