/*
 * Builds web sockets on the nv-websocket-client library: each call copies the request's URI and
 * headers onto a new library socket and turns the library's callbacks into calls on the given
 * WebSocket.Listener. Failed connects and socket errors both reach the listener as
 * NetworkRelatedError. A close is reported with the server's close code and reason, and text
 * frames are passed on unchanged. The returned WebSocket only wraps connect, disconnect and send,
 * so no I/O happens until connect is called. The optional socket timeout is set once the
 * connection is open.
 */
package net.dalsalix.mc.relay;

import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.net.SocketException;

import javax.net.ssl.SSLContext;

import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.rest.HttpHeader;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpRequestInterceptor;
import net.dalsalix.mc.rest.HttpUtils;
import net.dalsalix.mc.utils.Log;

public class AndroidWebSocketFactory implements WebSocketFactory {
    private static final String LOG_TAG = AndroidWebSocketFactory.class.getSimpleName();

    /**
     * Optional; when null, the library factory keeps its default SSL setup.
     */
    private final SSLContext sslContext;

    /**
     * Creates a new instance of AndroidWebSocketFactory.
     *
     * @param sslContext SSL configuration.
     */
    public AndroidWebSocketFactory(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    @Override
    public WebSocket create(HttpRequest httpRequest, WebSocket.Listener listener, final Integer soTimeoutMs) {
        // A new library factory is made on each call, so the SSL context is set only for the
        // socket created here.
        com.neovisionaries.ws.client.WebSocketFactory webSocketFactory = new com.neovisionaries.ws.client.WebSocketFactory();

        if (sslContext != null)
            webSocketFactory.setSSLContext(sslContext);

        final com.neovisionaries.ws.client.WebSocket webSocket;

        try {
            // createSocket can throw, for example an IOException for a malformed URI. The catch
            // below rethrows it without wrapping, so callers of create see it directly even though
            // it is checked.
            webSocket = webSocketFactory.createSocket(httpRequest.getUri());

            if (httpRequest.getHttpHeaders() != null) {
                for (HttpHeader httpHeader : httpRequest.getHttpHeaders()) {
                    webSocket.addHeader(httpHeader.getName(), httpHeader.getValue());
                }
            }

            webSocket.addListener(new WebSocketAdapter() {
                @Override
                public void onConnectError(com.neovisionaries.ws.client.WebSocket websocket,
                                           com.neovisionaries.ws.client.WebSocketException exception) {
                    Log.i(LOG_TAG, "Couldn't connect to web socket.", exception);
                    // The listener only learns that a network error happened; the library
                    // exception itself is logged and not passed on.
                    listener.onError(ValidityError.NetworkRelatedError);
                }

                @Override
                public void onDisconnected(com.neovisionaries.ws.client.WebSocket websocket,
                                           WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame,
                                           boolean closedByServer) {
                    // When the connection closed without a server close frame, for example because
                    // the TCP connection dropped, the listener gets code -1 and a null reason.
                    listener.onDisconnect(serverCloseFrame == null ? -1 : serverCloseFrame.getCloseCode(),
                            serverCloseFrame == null ? null : serverCloseFrame.getCloseReason());
                }

                @Override
                public void onError(com.neovisionaries.ws.client.WebSocket websocket,
                                    com.neovisionaries.ws.client.WebSocketException cause) {
                    Log.i(LOG_TAG, "Web socket error.", cause);
                    listener.onError(ValidityError.NetworkRelatedError);
                }

                @Override
                public void onTextMessage(com.neovisionaries.ws.client.WebSocket websocket, String text) {
                    listener.onMessage(text);
                }

                @Override
                public void handleCallbackError(com.neovisionaries.ws.client.WebSocket websocket,
                                                Throwable cause) throws Exception {
                    Log.e(LOG_TAG, "Unhandled exception in web socket callback.", cause);
                    super.handleCallbackError(websocket, cause);
                }

                @Override
                 public void onStateChanged(com.neovisionaries.ws.client.WebSocket websocket,
                                            WebSocketState newState) throws SocketException {
                    // OPEN is reported on the connecting thread before the reading thread starts,
                    // so Connect comes before any message.
                    if (newState != WebSocketState.OPEN)
                        return;
                    listener.onConnect();
                    // The read timeout is set on the underlying socket only after the handshake,
                    // so it limits waits for frames on the open connection. A null value leaves
                    // the socket's timeout as it was. It is set after onConnect, so the listener
                    // hears about the connection first.
                    if(soTimeoutMs != null)
                        websocket.getSocket().setSoTimeout(soTimeoutMs);
                }
            });
        } catch (Throwable t) {
            // The original throwable is rethrown as is. The returned value is never used, because
            // uncheckedThrow always throws.
            throw uncheckedThrow(t);
        }

        return new WebSocket() {
            @Override
            public void connect() {
                // Returns at once. The outcome arrives later as onConnect, onError or onDisconnect
                // on the listener.
                webSocket.connectAsynchronously();
            }

            @Override
            public void disconnect() {
                webSocket.disconnect();
            }

            @Override
            public void send(String message) {
                webSocket.sendText(message);
            }
        };
    }

    @Override
    public WebSocketFactory withInterceptor(HttpRequestInterceptor requestInterceptor) {
        return HttpUtils.applyRequestInterceptor(this, requestInterceptor);
    }

    /**
     * Throws the given throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException uncheckedThrow(Throwable throwable) throws T {
        // The cast to T is erased at runtime, so any throwable, checked or not, propagates
        // unchanged while the compiler treats it as unchecked.
        throw (T) throwable;
    }
}
