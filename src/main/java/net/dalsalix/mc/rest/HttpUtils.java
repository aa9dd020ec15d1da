/*
 * Provides helpers that build HTTP request interceptors and wrap a WebSocket factory or an async
 * HTTP executor so that every request passes through an interceptor first. The default interceptor
 * adds a client-info JSON header and an Accept-Language header. Header-based interceptors return a
 * copy of the request with the headers added.
 */
package net.dalsalix.mc.rest;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Func1;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.dalsalix.mc.model.ClientInfo;
import net.dalsalix.mc.relay.WebSocket;
import net.dalsalix.mc.relay.WebSocketFactory;

public class HttpUtils {

    private final static String CLIENT_INFO_HEADER_NAME = "x-tapkey-client";

    /**
     * A null interceptor returns the factory itself, without a wrapper.
     */
    public static WebSocketFactory applyRequestInterceptor(WebSocketFactory webSocketFactory, HttpRequestInterceptor httpRequestInterceptor) {
        if (httpRequestInterceptor == null)
            return webSocketFactory;

        return new WebSocketFactory() {
            @Override
            public WebSocket create(HttpRequest httpRequest, WebSocket.Listener listener, Integer timeout) {
                HttpRequest modifiedRequest = httpRequestInterceptor.intercept(httpRequest);
                return webSocketFactory.create(modifiedRequest, listener, timeout);
            }

            @Override
            public WebSocketFactory withInterceptor(HttpRequestInterceptor httpRequestInterceptor) {
                // Calling withInterceptor(B) on a wrapper around interceptor A runs B first, then
                // A, and then the inner factory.
                return applyRequestInterceptor(this, httpRequestInterceptor);
            }
        };
    }

    /**
     * Works the same way as the WebSocket variant: a null interceptor is a no-op, and chained
     * interceptors run outermost first.
     */
    public static AsyncHttpRequestExecutor applyRequestInterceptor(AsyncHttpRequestExecutor httpRequestExecutor, HttpRequestInterceptor httpRequestInterceptor) {
        if (httpRequestInterceptor == null)
            return httpRequestExecutor;

        return new AsyncHttpRequestExecutor() {
            @Override
            public Promise<HttpResponse> executeRequestAsync(HttpRequest httpRequest, CancellationToken cancellationToken) {
                HttpRequest modifiedRequest = httpRequestInterceptor.intercept(httpRequest);
                return httpRequestExecutor.executeRequestAsync(modifiedRequest, cancellationToken);
            }

            @Override
            public AsyncHttpRequestExecutor withInterceptor(HttpRequestInterceptor httpRequestInterceptor) {
                return applyRequestInterceptor(this, httpRequestInterceptor);
            }
        };
    }

    /**
     * The header values are computed once, when this method runs. The locale is read at that
     * moment, so later locale changes are not reflected.
     */
    public static HttpRequestInterceptor buildDefaultHeadersRequestInterceptor(
            String platform,
            String osVersion,
            String app,
            int version,
            String sdkType) {

        ClientInfo clientInfo = new ClientInfo(platform, osVersion, app, version, sdkType);

        // Line breaks and tabs are stripped so that the JSON is a valid single-line header value.
        String clientInfoJson = GsonUtils.toJson(clientInfo).replaceAll("[\n\r\t]", "");

        return buildRequestInterceptorFromHeaders(Arrays.asList(
                new HttpHeader(CLIENT_INFO_HEADER_NAME, clientInfoJson),
                new HttpHeader("Accept-Language", buildLocaleStr(Locale.getDefault()))));
    }

    /**
     * For example, German in Austria gives "de-AT", and a locale with no country gives just "de".
     */
    private static String buildLocaleStr(Locale l) {
        if (l == null)
            return null;

        String langCode = l.getLanguage();
        String countryCode = l.getCountry();

        if (countryCode == null || "".equals(l.getCountry()))
            return langCode;
        else
            return langCode + "-" + countryCode;
    }

    /**
     * The provider runs for each request. A null header list leaves the request unchanged.
     */
    public static HttpRequestInterceptor buildRequestInterceptorFromHeaders(Func1<HttpRequest, List<HttpHeader>, RuntimeException> headersProvider) {
        if (headersProvider == null)
            throw new IllegalArgumentException();

        return httpRequest -> {
            List<HttpHeader> headers = headersProvider.invoke(httpRequest);
            if (headers == null)
                return httpRequest;

            return HttpRequest.Builder.fromRequest(httpRequest).addHeaders(headers).build();
        };
    }

    public static HttpRequestInterceptor buildRequestInterceptorFromHeaders(List<HttpHeader> headers) {
        // The same fixed list is added to every request.
        return buildRequestInterceptorFromHeaders(rq -> headers);
    }
}
