package net.dalsalix.mc.relay;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpRequestInterceptor;

/**
 * Creates web sockets for a request and reports their events to the listener. withInterceptor may
 * return null.
 */
public interface WebSocketFactory
{
    WebSocket create(
            @NonNull HttpRequest httpRequest,
            @NonNull WebSocket.Listener listener,
            @Nullable Integer soTimeoutMs);

    @Nullable
    WebSocketFactory withInterceptor(@Nullable HttpRequestInterceptor httpRequestInterceptor);

}
