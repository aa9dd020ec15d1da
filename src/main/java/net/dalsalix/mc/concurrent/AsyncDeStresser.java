/*
 * Serialises operations into a promise chain with a minimum pause between them.
 */
package net.dalsalix.mc.concurrent;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Func;

/**
 * Runs operations one after another, starting each at least minSeparationMs after the previous one
 * ended.
 */
public class AsyncDeStresser {

    private final long minSeparationMs;
    /**
     * Tail of the chain; every new run is appended to it.
     */
    private Promise<Void> previous;
    private long previousEnd;

    /**
     * @param minSeparationMs the least time between the end of one operation and the next start.
     * @param lastRunMs       when the last operation ended (ms since the epoch; 0 for never).
     */
    public AsyncDeStresser(long minSeparationMs, long lastRunMs) {
        this.minSeparationMs = minSeparationMs;
        this.previousEnd = lastRunMs;
        this.previous = Async.first();
    }

    public synchronized <T> Promise<T> runAsync(Func<Promise<T>, RuntimeException> operation, CancellationToken ct) {
        Promise<T> result = previous
                .continueAsyncOnUi(v -> {
                    // Computed when the previous run has ended: minSeparationMs 500 and
                    // previousEnd 1000 give a 300 ms wait at 1200, and none at 1600.
                    long wait = previousEnd + minSeparationMs - System.currentTimeMillis();
                    return wait > 0 ? Async.delayAsync(wait, ct) : Async.first();
                })
                .continueAsyncOnUi(v -> operation.invoke())
                .finallyOnUi(() -> previousEnd = System.currentTimeMillis());
        // Errors are swallowed only in the chain tail, so one failure does not stop later runs
        // while the caller still sees it.
        previous = result.asVoid().catchOnUi(e -> null);
        return result;
    }
}
