/*
 * Exactly one of data and state is set: each constructor fills one field and leaves the other
 * null. The fields are final, so a frame cannot change from carrying data to carrying an error
 * state after it is created.
 */
package net.dalsalix.mc.model.relay;

/**
 * The client's answer to a data request: the lock's response, or the state of a failed exchange.
 */
public class WebSocketResponseFrame {
    private final byte[] data;
    private final ResponseFrameState state;

    public WebSocketResponseFrame(byte[] data) {
        this.data = data;
        this.state = null;
    }

    public WebSocketResponseFrame(ResponseFrameState state) {
        this.data = null;
        this.state = state;
    }

    public enum ResponseFrameState {
        /**
         * The tag was lost; the request may be sent again once it is back.
         */
        TempError,
        /**
         * The lock can't be reached; the relay ends.
         */
        PermError
    }
}
