package com.zallevo.mobile.utils;

/**
 * Represents an action with no return value.
 */
public interface Action<TException extends Exception> {
    /**
     * TException is not used: invoke declares no checked exceptions.
     */
    void invoke();
}
