package net.dalsalix.mc.concurrent;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.AsyncScheduler;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Func;

import java.util.concurrent.CountDownLatch;

import net.dalsalix.mc.utils.Holder;

/**
 * Bridges blocking code to async operations.
 */
public final class AsyncWait {

    private AsyncWait() {
    }

    /**
     * Starts the operation on the scheduler and blocks the calling thread until it settles; the
     * calling thread must not be the scheduler's.
     *
     * @throws AsyncException if the operation fails.
     */
    public static <T> T waitForAsyncOp(AsyncScheduler scheduler, Func<Promise<T>, RuntimeException> op) {
        // One-shot latch plus holder; the latch's countDown and await make the result written by
        // the callback visible to the waiting thread.
        final CountDownLatch done = new CountDownLatch(1);
        final Holder<AsyncResult<? extends T>> result = new Holder<>();

        // The op runs on the scheduler; called from that scheduler's own thread, await would block
        // the only thread able to settle it.
        Async.switchToScheduler(scheduler, scheduler, op).register(r -> {
            result.value = r;
            done.countDown();
        });

        try {
            done.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before throwing, so callers higher up still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new AsyncException(e, null);
        }

        // Unwraps the settled result; a failed operation ends here in the AsyncException noted
        // above.
        return result.value.get();
    }
}
