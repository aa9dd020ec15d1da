package com.zallevo.mobile.utils;

/**
 * Represents an action with no return value and two arguments.
 */
public interface Action2<TArg1, TArg2, TException extends Exception> {
    /**
     * @throws TException the exception type that the implementation may throw.
     */
    void invoke(TArg1 arg1, TArg2 arg2) throws TException;
}
