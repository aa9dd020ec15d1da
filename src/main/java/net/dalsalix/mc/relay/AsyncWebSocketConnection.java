/*
 * Promise-based form of a web socket: connectAsync opens it, receiveAsync and transmitAsync carry
 * text messages, and disconnectAsync resolves to the close code and reason as a DisconnectMessage.
 */
package net.dalsalix.mc.relay;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/**
 * A web socket used through promises.
 */
public interface AsyncWebSocketConnection {
    Promise<Void> connectAsync(CancellationToken ct);

    /**
     * The next text message, or null once the peer has closed.
     */
    Promise<String> receiveAsync(CancellationToken ct);

    Promise<Void> transmitAsync(String message, CancellationToken ct);

    Promise<DisconnectMessage> disconnectAsync();
}
