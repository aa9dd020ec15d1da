package com.zallevo.mobile.utils;

/**
 * Represents an action with no return value and one argument.
 */
public interface Action1<TArg1, TException extends Exception> {
    /**
     * @throws TException the exception type that the implementation may throw.
     */
    void invoke(TArg1 arg1) throws TException;
}
