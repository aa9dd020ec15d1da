/*
 * Exposes a promise-returning task as a blocking java.util.concurrent.Future. The task is started
 * through Async.switchToScheduler on bgScheduler and receives the token of a private
 * CancellationTokenSource. On completion, the AsyncResult is stored in a Holder and a latch is
 * released, which is what get waits on. cancel requests cancellation on that token and, when
 * interruption is allowed, also releases the latch so that blocked get calls wake and throw
 * CancellationException.
 */
package net.dalsalix.mc.concurrent;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.AsyncScheduler;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenSource;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Func1;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.dalsalix.mc.utils.Holder;

/**
 * Runs an asynchronous task and exposes it as an interruptible Future.
 */
public class AsyncFuture {
    /**
     * Runs the task on the given scheduler and returns a Future to the caller.
     */
    public static <T> Future<T> runAsFuture(AsyncScheduler bgScheduler, Func1<CancellationToken, Promise<T>, RuntimeException> taskCoro) {
        // The count of one is released either by task completion or by cancel(true), whichever
        // happens first.
        final CountDownLatch syncObj = new CountDownLatch(1);
        final Holder<AsyncResult<? extends T>> result = new Holder<>();

        final CancellationTokenSource cts = new CancellationTokenSource();

        final Future<T> future = new Future<T>() {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                cts.requestCancellation();

                // Without mayInterruptIfRunning, waiters keep blocking until the task settles and
                // then throw CancellationException; true is returned even if the task had already
                // finished.
                if (mayInterruptIfRunning) syncObj.countDown();

                return true;
            }

            @Override
            public T get() throws InterruptedException, ExecutionException {
                try {
                    // A null unit selects the untimed wait, so TimeoutException cannot arise here;
                    // it is wrapped only to satisfy the signature.
                    return get(-1, null);
                } catch (TimeoutException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public T get(long timeout, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
                // A null time unit waits indefinitely.
                if (timeUnit != null) {
                    if (!syncObj.await(timeout, timeUnit)) {
                        throw new TimeoutException();
                    }
                } else {
                    syncObj.await();
                }

                // This is checked after waking. A cancelled future throws CancellationException
                // even if a result has already arrived.
                if (isCancelled()) {
                    throw new CancellationException();
                }

                try {
                    // The value is non-null here: the latch opens only on completion or on
                    // cancel(true), and cancel sets the token before counting down, so that case
                    // has already thrown.
                    return result.value.get();
                } catch (AsyncException e) {
                    // A task failure is reported with the AsyncException as its cause.
                    throw new ExecutionException(e);
                }
            }

            @Override
            public boolean isCancelled() {
                return cts.getToken().isCancellationRequested();
            }

            @Override
            public boolean isDone() {
                // A cancelled future is done, whether or not the task has completed.
                return result.value != null || isCancelled();
            }
        };

        Async.switchToScheduler(bgScheduler, bgScheduler, () -> taskCoro.invoke(cts.getToken()))
                .register((r) -> {
                    // The callback is expected to run at most once; a second result is rejected
                    // rather than overwriting the first.
                    if (result.value != null) throw new IllegalStateException();
                    result.value = r;

                    syncObj.countDown();
                });

        return future;
    }
}
