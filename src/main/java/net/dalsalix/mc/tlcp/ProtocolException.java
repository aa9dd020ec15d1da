package net.dalsalix.mc.tlcp;

/**
 * A lock protocol failure, with its code.
 */
public class ProtocolException extends RuntimeException {

    private final int code;

    public ProtocolException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ProtocolException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
