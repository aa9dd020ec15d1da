package com.zallevo.mobile.utils;

/**
 * Represents an action with one argument and a return value.
 */
public interface Func1<T1, TRes, TException extends Exception> {
    /**
     * @throws TException the exception type that the implementation may throw.
     */
    TRes invoke(T1 arg1) throws TException;
}
