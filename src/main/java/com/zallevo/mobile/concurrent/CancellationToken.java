package com.zallevo.mobile.concurrent;

import com.zallevo.mobile.utils.Action;

/**
 * Used to cancel queued or running tasks (e.g. a Promise).
 */
public interface CancellationToken {
    /**
     * Returns whether cancellation of the corresponding token or its source is requested.
     */
    boolean isCancellationRequested();

    /**
     * Throws a CancellationException if cancellation of the corresponding token or its source is requested.
     *
     * @throws CancellationException Thrown, if cancellation of the corresponding token or its source is requested.
     */
    void throwIfCancellationRequested();

    /**
     * Registers a callback to be called when cancellation is requested. The action runs on the
     * same scheduler the method was called from.
     * 
     * If cancellation already is requested, the callback
     * will be invoked immediately, on the calling thread.
     *
     * @param callback Callback object to be called when cancellation is requested.
     * @return A registration; closing it unregisters the callback from the CancellationToken.
     * @throws IllegalStateException If the specified callback has already been registered.
     */
    CancellationTokenRegistration register(Action<? extends RuntimeException> callback);

    /**
     * @see #register(Action)
     */
    CancellationTokenRegistration register(Action<? extends RuntimeException> callback, boolean invokeOnCurrentScheduler);
}
