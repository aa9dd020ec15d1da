package net.dalsalix.mc.relay;

import java.io.IOException;

import net.dalsalix.mc.model.ValidityError;

/**
 * A web socket reported an error.
 */
public class WebSocketException extends IOException {
    /**
     * Lets callers branch on the kind of error, while the IOException base lets the exception pass
     * through ordinary I/O error handling.
     */
    private final ValidityError validityError;

    public WebSocketException(ValidityError validityError, String message) {
        super(message);
        this.validityError = validityError;
    }

    public ValidityError getValidityError() {
        return validityError;
    }
}
