/*
 * Unchecked exception carrying a numeric protocol error code. Constructors without a message build
 * one from the code, so code 28 gives "Protocol error 28.".
 */
package net.dalsalix.mc.tlcp;

/**
 * A lock protocol violation. Codes: 0 generic, 2 bad signature, 20 hash mismatch, 21 unsupported
 * cipher, 27 bad version, 28 I/O, 29 unprotected container.
 */
public class ProtocolException extends RuntimeException {

    private final int code;

    public ProtocolException(int code) {
        this(code, "Protocol error " + code + ".");
    }

    public ProtocolException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ProtocolException(int code, Throwable cause) {
        super("Protocol error " + code + ".", cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
