package com.zallevo.mobile.utils;

/**
 * Represents an action with no return value and one argument.
 */
public interface Action1<TArg1, TException extends Exception> {
    /**
     * TException is not used: invoke declares no checked exceptions.
     */
    void invoke(TArg1 arg1);
}
