package com.zallevo.mobile.utils;

/**
 * Represents an action with one argument and a return value.
 */
public interface Func1<T1, TRes, TException extends Exception> {
    /**
     * TException is not used: invoke declares no checked exceptions.
     */
    TRes invoke(T1 arg1);
}
