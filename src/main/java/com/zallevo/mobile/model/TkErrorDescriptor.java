/*
 * Carries an error's code, message and free-form details as received from the server; the
 * constructor sets all three and no setter changes them.
 */
package com.zallevo.mobile.model;

/**
 * Describes an error: a code, a message and optional details, as the server sends them.
 */
public class TkErrorDescriptor {
    private String errorCode;
    private String message;
    private Object details;

    public TkErrorDescriptor(String errorCode, String message, Object details) {
        this.errorCode = errorCode;
        this.message = message;
        this.details = details;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
