/*
 * Exercises the promise library and this package's AsyncQueue, AsyncCallBundler, AsyncSchedulers
 * and AsyncFuture under Robolectric, blocking on each result or failure with Await. The cases are
 * a chain that moves between a worker thread and the main looper, cancellation by token, a queue
 * handing items to waiting readers, a bundler sharing one pending run, loops that fail, and a
 * cancelled future.
 */
package net.dalsalix.mc.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncScheduler;
import com.zallevo.mobile.concurrent.CancellationTokenSource;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.dalsalix.mc.utils.Holder;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class AsyncTest {

    @Test
    public void chainRunsAcrossSchedulersAndCarriesTheFailureToCatch() {
        List<String> steps = new ArrayList<>();
        Holder<Thread> workerThread = new Holder<>();
        Holder<Integer> counter = new Holder<>(0);

        Promise<String> chain = Async.whenAll(
                        Async.executeAsync(() -> {
                            workerThread.value = Thread.currentThread();
                            return 1;
                        }),
                        Async.delayAsync(30).asConst(2))
                .continueOnUi(values -> {
                    steps.add("all " + values + " on main " + (Looper.myLooper() == Looper.getMainLooper()));
                    // whenAll lists its values in argument order, so values is [1, 2] and this
                    // step passes 2 on.
                    return values.size();
                })
                .continueAsyncOnUi(n -> Async.loopAsync(() -> {
                    counter.value++;
                    // Continue on the first two passes and Break on the third, so the body runs
                    // exactly three times and counter ends at 3.
                    return Async.PromiseFromResult(counter.value < 3 ? LoopResult.Continue : LoopResult.Break);
                }))
                .continueOnUi(v -> {
                    // The thrown IOException skips the next continueOnUi and reaches catchOnUi,
                    // where getSyncSrcException yields an exception with the message lost.
                    throw new IOException("lost");
                })
                .continueOnUi(v -> "not reached")
                .catchOnUi(e -> "caught " + e.getSyncSrcException().getMessage())
                .finallyOnUi(() -> steps.add("finally"));

        assertEquals("caught lost", Await.result(chain));
        // finallyOnUi runs after the catch, so finally follows the one step recorded before the
        // failure.
        assertEquals(Arrays.asList("all [1, 2] on main true", "finally"), steps);
        assertEquals(3, (int) counter.value);
        // executeAsync ran its body on a thread other than the main looper's.
        assertNotSame(Looper.getMainLooper().getThread(), workerThread.value);
    }

    @Test
    public void cancellationEndsAPendingPromise() {
        // The token's 30 timeout cancels the 10000 delay long before it would end.
        Promise<Void> timedOut = Async.delayAsync(10000)
                .cancelable(CancellationTokens.withTimeout(CancellationTokens.None, 30), true);
        assertTrue(Await.failure(timedOut) instanceof CancellationException);

        CancellationTokenSource cts = new CancellationTokenSource();
        Promise<Integer> notInterrupted = Async.delayAsync(30).asConst(1).cancelable(cts.getToken(), false);
        cts.requestCancellation();
        // Cancelling through the source also fails the promise with CancellationException when
        // false is passed as the second argument.
        assertTrue(Await.failure(notInterrupted) instanceof CancellationException);
    }

    @Test
    public void queueHandsItemsToWaitersAndCancelsThem() {
        AsyncQueue<String> queue = new AsyncQueue<>();
        Promise<Holder<String>> waiting = queue.dequeueAsync(null, null);
        queue.enqueue("a");
        queue.enqueue("b");
        assertEquals("a", Await.result(waiting).value);
        assertEquals("b", Await.result(queue.dequeueAsync(null, null)).value);
        // With 20 as the first argument and nothing queued, the wait ends with a null result
        // instead of a Holder; the null first argument used above waited until an item came.
        assertNull(Await.result(queue.dequeueAsync(20L, null)));

        Promise<Holder<String>> pending = queue.dequeueAsync(null, null);
        queue.clearAndCancelPending();
        // clearAndCancelPending fails a reader that is still waiting with CancellationException.
        assertTrue(Await.failure(pending) instanceof CancellationException);
    }

    @Test
    public void callBundlerSharesThePendingRun() {
        AsyncCallBundler<Integer> bundler = new AsyncCallBundler<>();
        Holder<Integer> runs = new Holder<>(0);
        PromiseSource<Integer> run = new PromiseSource<>();
        Promise<Integer> first = bundler.runAsync(() -> {
            runs.value++;
            return run.getPromise();
        });
        // While the first run is pending, a second call returns the same promise and its function
        // never runs, so runs stays 1.
        assertSame(first, bundler.runAsync(() -> Async.PromiseFromResult(++runs.value)));
        // A settled run is not shared, even before the looper turn that follows it.
        run.setResult(1);
        // The fresh call runs its own function, taking runs from 1 to 2.
        assertEquals(2, (int) Await.result(bundler.runAsync(() -> Async.PromiseFromResult(++runs.value))));
    }

    @Test
    public void loopFailsWhenALaterIterationThrowsOrCannotBePosted() {
        Holder<Integer> calls = new Holder<>(0);
        Promise<Void> throwing = Async.loopAsync(() -> {
            if (++calls.value == 2) {
                throw new IllegalStateException("second");
            }
            return Async.PromiseFromResult(LoopResult.Continue);
        });
        // The exception from the second iteration's body fails the loop's promise.
        assertEquals("second", Await.failure(throwing).getMessage());

        // Runs the first task it is handed and refuses the rest.
        Holder<Integer> posts = new Holder<>(0);
        AsyncScheduler refusesSecond = AsyncSchedulers.fromExecutor(r -> {
            if (posts.value++ > 0) {
                throw new RejectedExecutionException();
            }
            r.run();
        });
        Holder<Promise<Void>> refused = new Holder<>();
        // The loop is started inside the one task the scheduler accepts, so every post the loop
        // makes is refused, and the refusal arrives as the loop promise's failure.
        refusesSecond.post(() -> refused.value = Async.loopAsync(() -> Async.PromiseFromResult(LoopResult.Continue)));
        assertTrue(Await.failure(refused.value) instanceof RejectedExecutionException);
    }

    @Test
    public void cancelledFutureThrowsCancellation() {
        Future<Integer> future = AsyncFuture.runAsFuture(AsyncSchedulers.fromExecutor(Runnable::run),
                token -> new PromiseSource<Integer>().getPromise());
        future.cancel(true);
        // The promise behind the future never settles, so get would block; after cancel it throws
        // CancellationException instead.
        assertThrows(CancellationException.class, future::get);
    }
}
