package net.dalsalix.mc.concurrent;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/**
 * The mutex is free while the queue holds its single item and held while the queue is empty.
 * Waiters acquire it in FIFO order.
 */
public class AsyncMutex {
    /**
     * An object of this interface needs to be released after entering the AsyncMutex.
     */
    public interface Handle {
        void release();
    }

    // The AsyncQueue implements the locking functionality.
    // Entering the lock, and releasing the lock correspond to a dequeue() and respectively to
    // an enqueue() operation.
    private AsyncQueue<Void> queue = new AsyncQueue<Void>();

    /**
     * Creates a new AsyncMutex.
     */
    public AsyncMutex() {
        // Enqueue a single item, that is consumed when a lock is acquired.
        queue.enqueue(null);
    }

    /**
     * Enters the AsyncMutex.
     *
     * @param cancellationToken The cancellation token to use.
     * @return A handle than can be used to release the acquired AsyncMutex.
     */
    public Promise<Handle> enterAsync(CancellationToken cancellationToken) {
        // A lock is acquired (entered) by dequeue-ing an item from the queue.
        // The value of the item is irrelevant, only the fact of retrieving the item is important.
        return queue
                // Dequeue the item
                .dequeueAsync(null, cancellationToken)

                // Return a handle that releases the AsyncMutex.
                .asConst(new Handle() {
                    // Each handle may release only once. A second release would enqueue a second
                    // item and let two holders in at the same time.
                    private boolean released;

                    @Override
                    public void release() {
                        if (released) {
                            throw new IllegalStateException();
                        }

                        released = true;

                        // Releases the lock: A new value is placed back in the queue by enqueue-ing.
                        queue.enqueue(null);
                    }
                });
    }
}
