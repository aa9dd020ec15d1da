package com.zallevo.mobile.utils;

/**
 * Represents an action with no return value and two arguments.
 */
public interface Action2<TArg1, TArg2, TException extends Exception> {
    /**
     * TException is not used: invoke declares no checked exceptions.
     */
    void invoke(TArg1 arg1, TArg2 arg2);
}
