/*
 * Performs a blocking HTTP request with HttpURLConnection. It applies an optional SSL context, the
 * method, the standard and custom headers, and fixed timeouts, then writes any body and reads the
 * entire response into memory. Cancellation is checked before the connection starts, and during
 * I/O it disconnects the connection. An I/O failure caused by cancellation surfaces as a
 * cancellation exception, and every other throwable is rethrown unchanged.
 */
package net.dalsalix.mc.rest;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenRegistration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Default implementation of an HTTP request executor.
 */
public class HttpRequestExecutorImpl implements HttpRequestExecutor {
    /**
     * Both timeouts are in milliseconds: 3 seconds to connect and 30 seconds to read.
     */
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * May be null, in which case HTTPS connections keep the platform's default socket factory.
     */
    private final SSLContext sslContext;

    public HttpRequestExecutorImpl(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    @Override
    public HttpResponse executeRequest(HttpRequest httpRequest, CancellationToken cancellationToken) {

        String requestUrl = httpRequest.getUri();
        URL url;

        try {

            url = new URL(requestUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // The custom socket factory is applied only when the connection is treated as HTTPS.
            if (connection instanceof HttpsURLConnection || !("http".equals(url.getProtocol()))) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;

                if (sslContext != null) {
                    httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                }
            }

            String accept = httpRequest.getAccept();
            byte[] body = httpRequest.getBody();
            String contentType = httpRequest.getContentType();
            String acceptCharset = httpRequest.getAcceptCharset();

            String method;
            // Any method other than the five listed is sent as GET.
            switch (httpRequest.getMethod()) {
                case GET:
                    method = "GET";
                    break;
                case POST:
                    method = "POST";
                    break;
                case PUT:
                    method = "PUT";
                    break;
                case DELETE:
                    method = "DELETE";
                    break;
                case PATCH:
                    method = "PATCH";
                    break;
                default:
                    method = "GET";
            }

            connection.setRequestMethod(method);

            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            if (contentType != null)
                connection.setRequestProperty("Content-Type", contentType);

            if (acceptCharset != null)
                connection.setRequestProperty("Accept-Charset", acceptCharset);

            // Custom headers are set after the standard ones, and setRequestProperty replaces
            // earlier values. A custom "Accept" header therefore overrides getAccept.
            if (httpRequest.getHttpHeaders() != null) {
                for (HttpHeader header : httpRequest.getHttpHeaders()) {
                    connection.setRequestProperty(header.getName(), header.getValue());
                }
            }

            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            // Redirects are not followed, so a 3xx response reaches the caller as is.
            connection.setInstanceFollowRedirects(false);

            // An already-cancelled token stops the request before any network I/O takes place.
            cancellationToken.throwIfCancellationRequested();

            // Cancelling disconnects the connection, which makes any blocked read or write fail.
            // Runtime exceptions from disconnect are swallowed so that cancellation cannot throw.
            CancellationTokenRegistration cancelTokenReg = cancellationToken.register(
                    () -> {
                        try {
                            connection.disconnect();
                        } catch (RuntimeException e) {
                        }
                    }, false);
            try {

                // Output mode is enabled only when there is a body. Without a body, the request is
                // sent when the response code is read.
                if (body != null) {
                    connection.setDoOutput(true);
                    try (OutputStream outputStream = connection.getOutputStream()) {
                        outputStream.write(body);
                        outputStream.flush();
                    }
                }

                // This call sends the request if it has not been sent yet, and then blocks until
                // the status line arrives.
                int statusCode = connection.getResponseCode();
                InputStream inputStream;
                try {
                    inputStream = connection.getInputStream();
                } catch (IOException e) {
                    // For error statuses the input stream throws, so the body is read from the
                    // error stream instead. That stream may be null, which gives a response
                    // without data.
                    inputStream = connection.getErrorStream();
                }

                if (inputStream == null) {
                    return new HttpResponse(statusCode, null);
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The whole body is collected in memory, read in 16 KiB chunks; the stream is
                // closed afterwards, also when a read fails.
                try (InputStream responseStream = inputStream) {
                    final byte data[] = new byte[16384];
                    int count;
                    while ((count = responseStream.read(data, 0, data.length)) != -1) {
                        baos.write(data, 0, count);
                    }
                }
                baos.flush();

                return new HttpResponse(statusCode, baos.toByteArray());
            } catch (IOException e) {
                // When the IOException was caused by cancellation, it is replaced with a
                // cancellation exception. Otherwise the original exception is rethrown.
                cancellationToken.throwIfCancellationRequested();
                throw e;
            } finally {
                // The registration is closed on every exit path, so a later cancellation does not
                // touch a finished connection.
                cancelTokenReg.close();
            }
        } catch (Throwable throwable) {
            // Checked exceptions, such as a malformed URL or an IOException, propagate without
            // being wrapped and without a throws clause.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, and the erased cast lets any throwable
     * escape unchanged. The return type only allows callers to write "throw".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
