/*
 * Receives each new scheduler with its name and returns the one to use in its place.
 */
package net.dalsalix.mc.concurrent;

import com.zallevo.mobile.concurrent.AsyncScheduler;

/**
 * Wraps the schedulers that a {@link ThreadLocalAsyncSchedulerProvider} creates.
 */
public interface AsyncSchedulerInterceptor {
    AsyncScheduler intercept(AsyncScheduler inner, String name);
}
