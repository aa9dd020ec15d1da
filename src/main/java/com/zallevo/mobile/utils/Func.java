package com.zallevo.mobile.utils;

/**
 * Represents an action with no arguments and a return value.
 */
public interface Func<TRes, TException extends Exception> {
    /**
     * TException is not used: invoke declares no checked exceptions.
     */
    TRes invoke();
}
