/*
 * Immutable holder for the close code and reason that a web socket's onDisconnect callback
 * carries.
 */
package net.dalsalix.mc.relay;

/**
 * The close code and reason that a web socket's peer sent.
 */
public class DisconnectMessage {
    private final int code;
    private final String reason;

    public DisconnectMessage(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }
}
