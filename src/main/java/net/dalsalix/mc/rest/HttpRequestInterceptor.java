/*
 * Used as a hook to replace a request just before it is sent.
 */
package net.dalsalix.mc.rest;

/**
 * Returns the request to send in place of the given one.
 */
public interface HttpRequestInterceptor {

    HttpRequest intercept(HttpRequest httpRequest);
}
