package com.zallevo.mobile.utils;

/**
 * Represents an action with two arguments and a return value.
 */
public interface Func2<T1, T2, TRes, TException extends Exception> {
    /**
     * @throws TException the exception type that the implementation may throw.
     */
    TRes invoke(T1 arg1, T2 arg2) throws TException;
}
