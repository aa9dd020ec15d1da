package net.dalsalix.mc.concurrent;

import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Func;

/**
 * Bundles calls of one operation: while a run is pending, further calls share its promise instead
 * of starting the operation again in parallel.
 */
public class AsyncCallBundler<T> {

    /**
     * The run that later callers join; null once it has settled.
     */
    private Promise<T> pending;

    public synchronized Promise<T> runAsync(Func<Promise<T>, RuntimeException> operation) {
        if (pending != null && pending.getResult() == null) {
            return pending;
        }

        final Promise<T> started = operation.invoke();
        // Set before registering, so an operation that has already settled, whose callback may run
        // at once, still clears it.
        pending = started;
        started.register(r -> {
            synchronized (AsyncCallBundler.this) {
                // Only the run still recorded is cleared, so a late callback from an older run
                // cannot drop a newer one.
                if (pending == started) {
                    pending = null;
                }
            }
        });
        return started;
    }
}
