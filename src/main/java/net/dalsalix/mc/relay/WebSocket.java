/*
 * Callback-based socket: its methods return nothing, so every outcome, including connects,
 * messages and errors, arrives through Listener.
 */
package net.dalsalix.mc.relay;

import net.dalsalix.mc.model.ValidityError;

/**
 * A web socket whose events arrive at its Listener.
 */
public interface WebSocket {
    void connect();

    void disconnect();

    void send(String message);

    interface Listener {
        void onConnect();

        void onDisconnect(int code, String reason);

        void onError(ValidityError error);

        void onMessage(String message);
    }
}
