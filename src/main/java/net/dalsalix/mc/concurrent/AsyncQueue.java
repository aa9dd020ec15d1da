package net.dalsalix.mc.concurrent;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenRegistration;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;

import java.util.LinkedList;
import java.util.concurrent.CancellationException;

import net.dalsalix.mc.utils.Holder;

/**
 * Represents an asynchronous FIFO queue. Subsequent calls to dequeueAsync() always yield values
 * in the same order they have been passed to enqueue().
 *
 * @param <T> The element type of the queue.
 */
public class AsyncQueue<T> {
    /**
     * After each public call, items are queued only while no uncompleted waiter remains. Pending
     * items and waiting dequeues are never both live.
     */
    private final LinkedList<T> queuedItems = new LinkedList<>();
    private final LinkedList<PromiseSource<Holder<T>>> waitingDequeues = new LinkedList<>();

    // Removes completed waiters
    private void cleanCompletedWaiters() {
        // Only the head is inspected. Cancelled or timed-out waiters further back stay until they
        // reach the head.
        for (; ; ) {
            final PromiseSource<Holder<T>> nextPromise = waitingDequeues.peek();
            if (nextPromise == null) {
                return;
            }

            if (nextPromise.isCompleted()) {
                waitingDequeues.remove();
            } else {
                return;
            }
        }
    }

    public void clearAndCancelPending() {
        cleanCompletedWaiters();
        queuedItems.clear();

        PromiseSource<Holder<T>> p;
        while ((p = waitingDequeues.poll()) != null) {
            // trySetException is used because waiters behind the head may already be completed by
            // a timeout or cancellation.
            p.trySetException(new CancellationException());
        }
    }

    /**
     * Asynchronously retrieves the next value from the queue.
     *
     * @param timeout  Optional. A maximum amount of time to wait for an element in the queue.
     * @param token    The cancellation token to use.
     * @return A promise returning a holder of the element retrieved from the queue. null return
     * indicates timeout.
     */
    public Promise<Holder<T>> dequeueAsync(Long timeout, CancellationToken token) {
        cleanCompletedWaiters();

        // If the queue is non-empty, the next value is returned immediately.
        if (!queuedItems.isEmpty()) {
            // The Holder separates a dequeued null item, which is a Holder holding null, from a
            // timeout, which is a null Holder.
            return Async.PromiseFromResult(new Holder<>(queuedItems.remove()));
        }

        CancellationTokenRegistration cancellationTokenRegistration = null;
        // A zero timeout acts as a poll: an empty queue yields null at once and registers no
        // waiter.
        if (timeout != null && (timeout == 0)) {
            return Async.PromiseFromResult(null);
        }

        // Otherwise, a PromiseSource is created to asynchronously retrieve a value fro the queue.
        final PromiseSource<Holder<T>> promiseSource = new PromiseSource<>();

        // Cancel the promiseSource when the token is cancelled
        if (token != null && token != CancellationTokens.None) {
            // A cancelled dequeue fails with CancellationException. Its waiter stays in
            // waitingDequeues until cleanup reaches it.
            cancellationTokenRegistration = token.register(() -> promiseSource.trySetException(new CancellationException()));
        }

        if (timeout != null) {
            // Complete the dequeue with a null result when the timeout expires.
            AsyncSchedulers.current().postDelayed(() -> promiseSource.trySetResult(null), timeout);
        }

        // The PromiseSource is added to the queue of waiting dequeues
        // such that the very next enqueued item is passed to this
        // PromiseSource.
        waitingDequeues.add(promiseSource);

        // Deregister the cancellation handler (if there is one) when the promise returned by this
        // dequeueAsync operation is completed.
        final CancellationTokenRegistration finalRegistration = cancellationTokenRegistration;
        return promiseSource.getPromise().finallyOnUi(() -> {
            if (finalRegistration != null) {
                finalRegistration.close();
            }
        });
    }

    /**
     * Appends a value to the queue.
     *
     * @param value The value to enqueue.
     */
    public void enqueue(T value) {
        // Add the value to the queue.
        queuedItems.add(value);

        // Cleanup runs before the hand-over, so a cancelled or timed-out head waiter cannot
        // swallow the item.
        cleanCompletedWaiters();

        if (!waitingDequeues.isEmpty()) {
            // If there are waiters, the value is dequeued and associated with
            // the promise source the corresponding waiter.
            final T nextItem = queuedItems.remove();
            // After cleanup the head waiter is known to be uncompleted, so setResult is used here.
            waitingDequeues.remove().setResult(new Holder<>(nextItem));
        }
    }
}
