package net.dalsalix.mc.relay;

import java.io.IOException;

/**
 * The tag was lost during an exchange and may come back.
 */
public class TagTemporarilyLostException extends IOException {
    /**
     * Keeps the I/O failure that lost the tag as the cause, so callers can still inspect it.
     */
    public TagTemporarilyLostException(IOException cause) {
        super(cause);
    }
}
