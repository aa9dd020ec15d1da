/*
 * Picks the scheduler on which async continuations run: an executor-based one installed for the
 * current thread, otherwise a Handler on the thread's Looper or the main Looper.
 */
package net.dalsalix.mc.concurrent;

import android.os.Handler;
import android.os.Looper;

import com.zallevo.mobile.concurrent.AsyncScheduler;

import java.util.concurrent.Executor;

/**
 * Static access to schedulers. Code running on a scheduler made by {@link #fromExecutor} continues
 * there; any other code continues on its thread's Looper, or the main Looper ("OnUi").
 */
public final class AsyncSchedulers {

    private static final ThreadLocalAsyncSchedulerProvider provider = new ThreadLocalAsyncSchedulerProvider();

    private AsyncSchedulers() {
    }

    /**
     * The scheduler of the calling code; never null.
     */
    public static AsyncScheduler current() {
        AsyncScheduler scheduler = provider.current();
        if (scheduler != null) {
            return scheduler;
        }

        Looper looper = Looper.myLooper();
        // A thread without a Looper, such as a plain worker thread, falls back to the main Looper;
        // each call builds a new Handler and scheduler, so two results are never the same object.
        return fromLooper(looper != null ? looper : Looper.getMainLooper());
    }

    public static AsyncScheduler fromExecutor(Executor executor) {
        return provider.fromExecutor(executor);
    }

    private static AsyncScheduler fromLooper(final Looper looper) {
        final Handler handler = new Handler(looper);
        return new AsyncScheduler() {
            @Override
            public boolean isInCurrentContext() {
                // True only while running on the thread of that Looper.
                return Looper.myLooper() == looper;
            }

            @Override
            public boolean post(Runnable runnable) {
                // Returns false when the Looper is quitting and the runnable was not queued.
                return handler.post(runnable);
            }

            @Override
            public boolean postDelayed(Runnable runnable, long delayMs) {
                return handler.postDelayed(runnable, delayMs);
            }
        };
    }
}
