/*
 * Unchecked, so it can be thrown from promise continuations. A code "NotFound" with message "no
 * lock" gives the message "NotFound: no lock".
 */
package com.zallevo.mobile.error;

import com.zallevo.mobile.model.TkErrorDescriptor;

/**
 * An error described by an error code, e.g. one reported by the server.
 */
public class TkException extends RuntimeException {
    private final TkErrorDescriptor errorDescriptor;

    /**
     * A null descriptor throws NullPointerException while the message is built.
     */
    public TkException(TkErrorDescriptor errorDescriptor) {
        super(errorDescriptor.getErrorCode() + ": " + errorDescriptor.getMessage());
        this.errorDescriptor = errorDescriptor;
    }

    public String getErrorCode() {
        return errorDescriptor.getErrorCode();
    }
}
