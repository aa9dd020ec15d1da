/*
 * Describes one HTTP request: URI, method, Accept, Content-Type, Accept-Charset, body and extra
 * headers. Values are gathered on the mutable Builder and fixed by build(). To derive a changed
 * request, fromRequest loads a built one into a new Builder, which is then adjusted and built
 * again.
 */
package net.dalsalix.mc.rest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An immutable HTTP request; built with {@link Builder}.
 */
public class HttpRequest {

    public enum HttpMethod {
        GET, POST, PUT, DELETE, PATCH
    }

    private final String uri;
    private final HttpMethod method;
    private final String accept;
    private final String contentType;
    private final String acceptCharset;
    private final byte[] body;
    private final List<HttpHeader> httpHeaders;

    private HttpRequest(Builder builder) {
        this.uri = builder.uri;
        this.method = builder.method;
        this.accept = builder.accept;
        this.contentType = builder.contentType;
        this.acceptCharset = builder.acceptCharset;
        this.body = builder.body;
        // Headers are copied into a new unmodifiable list, so headers added to the builder after
        // build() never reach this request; the body array is held as given.
        this.httpHeaders = Collections.unmodifiableList(new ArrayList<>(builder.httpHeaders));
    }

    public String getUri() {
        return uri;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getAccept() {
        return accept;
    }

    public String getContentType() {
        return contentType;
    }

    public String getAcceptCharset() {
        return acceptCharset;
    }

    public byte[] getBody() {
        return body;
    }

    public List<HttpHeader> getHttpHeaders() {
        return httpHeaders;
    }

    public static class Builder {

        private String uri;
        /**
         * Defaults to GET until setMethod is called.
         */
        private HttpMethod method = HttpMethod.GET;
        private String accept;
        private String contentType;
        private String acceptCharset;
        private byte[] body;
        /**
         * Only ever appended to, so calling addHeaders twice with the same header sends it twice.
         */
        private final List<HttpHeader> httpHeaders = new ArrayList<>();

        /**
         * A builder holding all values of the given request.
         */
        public static Builder fromRequest(HttpRequest request) {
            // Reads the source's fields directly; the new builder shares the source's body array.
            Builder builder = new Builder()
                    .setUri(request.uri)
                    .setMethod(request.method)
                    .setAccept(request.accept)
                    .setContentType(request.contentType)
                    .setAcceptCharset(request.acceptCharset)
                    .setBody(request.body);
            // The builder's own list is still empty here, so the copy holds exactly the source's
            // headers, in the same order.
            return builder.addHeaders(request.httpHeaders);
        }

        public Builder setUri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder setMethod(HttpMethod method) {
            this.method = method;
            return this;
        }

        public Builder setAccept(String accept) {
            this.accept = accept;
            return this;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setAcceptCharset(String acceptCharset) {
            this.acceptCharset = acceptCharset;
            return this;
        }

        public Builder setBody(byte[] body) {
            this.body = body;
            return this;
        }

        public Builder addHeaders(List<HttpHeader> headers) {
            // A null list makes addAll throw NullPointerException.
            httpHeaders.addAll(headers);
            return this;
        }

        public HttpRequest build() {
            // May be called repeatedly; each request gets its own copy of the headers gathered so
            // far.
            return new HttpRequest(this);
        }
    }
}
