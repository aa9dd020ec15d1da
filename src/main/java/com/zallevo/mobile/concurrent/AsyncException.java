/*
 * Unchecked, so promise failures can pass through continuation functions typed with
 * RuntimeException.
 */
package com.zallevo.mobile.concurrent;

import net.dalsalix.mc.concurrent.AsyncStackTrace;

/**
 * Thrown by {@link AsyncResult#get()} of a failed promise; wraps the exception that failed it.
 */
public class AsyncException extends RuntimeException {

    /**
     * @param asyncStackTrace where the failure was set, or null when async traces are off.
     */
    public AsyncException(Exception inner, AsyncStackTrace asyncStackTrace) {
        super(inner);
    }

    /**
     * The exception that failed the first promise of the chain: each continuation step wraps its
     * predecessor's AsyncException again, so nested ones are unwrapped.
     */
    public Exception getSyncSrcException() {
        // Example: AsyncException(AsyncException(IOException)) yields the IOException.
        Throwable e = getCause();
        // Stops at an AsyncException whose cause is null and returns it.
        while (e instanceof AsyncException && e.getCause() != null) {
            e = e.getCause();
        }
        // An innermost cause that is an Error rather than an Exception would make this cast throw
        // ClassCastException.
        return (Exception) e;
    }
}
