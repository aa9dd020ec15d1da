package com.zallevo.mobile.utils;

/**
 * Represents an action with no return value.
 */
public interface Action<TException extends Exception> {
    /**
     * @throws TException the exception type that the implementation may throw.
     */
    void invoke() throws TException;
}
