package com.zallevo.mobile.concurrent;

/**
 * Runs posted runnables in one execution context, e.g. a thread pool or a Looper thread.
 */
public interface AsyncScheduler {

    /**
     * Whether the calling code runs in this scheduler's context.
     */
    boolean isInCurrentContext();

    /**
     * @return false if the runnable could not be scheduled.
     */
    boolean post(Runnable runnable);

    /**
     * @return false if the runnable could not be scheduled.
     */
    boolean postDelayed(Runnable runnable, long delayMs);
}
