/*
 * The base of incoming relay frames. The two constants are the type values that pick which
 * subclass a frame is parsed into, and the progress field is shared by both subclasses.
 */
package net.dalsalix.mc.model.relay;

/**
 * A frame that the relay server sends. Its "type" names the subclass (see GsonUtils).
 */
public abstract class WebSocketRequestFrame {
    public static final String TYPE_DATA_REQUEST = "DataRequest";
    public static final String TYPE_RESULT = "Result";

    /**
     * Share of the operation done so far, from 0 to 1, or null.
     */
    private Float progress;

    public Float getProgress() {
        return progress;
    }
}
