/*
 * Carries the bytes to forward to the lock, along with the progress inherited from the base frame.
 */
package net.dalsalix.mc.model.relay;

/**
 * Asks the client to send data to the lock and to answer with the lock's response.
 */
public class WebSocketDataRequestFrame extends WebSocketRequestFrame {
    private byte[] data;

    public byte[] getData() {
        return data;
    }
}
