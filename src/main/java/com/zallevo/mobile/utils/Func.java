package com.zallevo.mobile.utils;

/**
 * Represents an action with no arguments and a return value.
 */
public interface Func<TRes, TException extends Exception> {
    /**
     * @throws TException the exception type that the implementation may throw.
     */
    TRes invoke() throws TException;
}
