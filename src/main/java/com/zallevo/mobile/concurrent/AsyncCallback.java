/*
 * Called for failed results as well, whose get throws AsyncException.
 */
package com.zallevo.mobile.concurrent;

/**
 * Receives the result of a {@link Promise}.
 */
public interface AsyncCallback<T> {
    void onResult(AsyncResult<? extends T> result);
}
