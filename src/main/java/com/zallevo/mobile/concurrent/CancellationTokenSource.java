package com.zallevo.mobile.concurrent;

import com.zallevo.mobile.utils.Action;

import java.util.LinkedHashMap;
import java.util.Map;

import net.dalsalix.mc.concurrent.AsyncSchedulers;

/**
 * Used to create instances of the CancelationToken interface, which is used to cancel an asynchronous operation.
 */
public class CancellationTokenSource {

    /**
     * Gets the CancellationToken controlled by this CancellationTokenSource.
     *
     * @return The CancellationToken controlled by this CancellationTokenSource.
     */
    public CancellationToken getToken() {
        return cancellationToken;
    }

    private final CancellationTokenSourceToken cancellationToken;

    public CancellationTokenSource()
    {
        this(false);
    }

    /**
     * When created already cancelled, every register call invokes its callback immediately and
     * stores nothing.
     */
    public CancellationTokenSource(boolean isCancellationRequested)
    {
        cancellationToken = new CancellationTokenSourceToken(isCancellationRequested);
    }

    /**
     * Requests cancellation of all registered CancellationTokens and immediately calls the
     * corresponding registered callback. Depending on the invokeOnCurrentScheduler parameter of the
     * register() call, the callback gets called on the corresponding scheduler. If cancellation
     * has already been requested, this method does nothing.
     */
    public void requestCancellation()
    {
        cancellationToken.requestCancellation();
    }

    private static class CancellationTokenSourceToken implements CancellationToken
    {
        // Volatile, as isCancellationRequested reads it without the lock, e.g. from a polling
        // worker thread.
        private volatile boolean cancellationRequested;
        /**
         * Null until the first registration. LinkedHashMap keeps callbacks in registration order,
         * and map keys make a duplicate registration detectable.
         */
        private Map<Action<? extends RuntimeException>, AsyncScheduler> observers = null;
        private final Object syncObject = new Object();

        public CancellationTokenSourceToken(boolean isCancellationRequested)
        {
            cancellationRequested = isCancellationRequested;
        }

        private void requestCancellation()
        {
            // Get a local copy of the observers and clear the field, so that there are no more references.
            // Observers list may be null, if no observers have been registered.

            Map<Action<? extends RuntimeException>, AsyncScheduler> currentListeners;

            // Setting the flag and detaching the map under one lock means only the first call
            // proceeds. Any register call after this point sees the flag and runs its callback
            // immediately instead of storing it.
            synchronized (syncObject)
            {
                // Enforce synchronization of listeners
                if (cancellationRequested)
                    return;

                cancellationRequested = true;
                currentListeners = observers;
                observers = null;
            }

            if (currentListeners == null)
                return;

            // Callbacks run outside the lock, so a slow callback does not hold up register or
            // unregister on other threads. A callback that throws does not keep the later ones
            // from running; the first exception is rethrown once all have been called.
            RuntimeException firstException = null;

            for (Map.Entry<Action<? extends RuntimeException>, AsyncScheduler> entry
                    : currentListeners.entrySet())
            {
                AsyncScheduler scheduler = entry.getValue();
                Action<? extends RuntimeException> observer = entry.getKey();

                // A null scheduler means the callback was registered with invokeOnCurrentScheduler
                // false; it runs on the cancelling thread.
                if (scheduler == null)
                {
                    try
                    {
                        observer.invoke();
                    }
                    catch (RuntimeException ex)
                    {
                        if (firstException == null)
                            firstException = ex;
                    }
                    continue;
                }

                scheduler.post(() -> {
                    observer.invoke();
                });
            }

            if (firstException != null)
                throw firstException;
        }

        @Override
        public boolean isCancellationRequested()
        {
            return cancellationRequested;
        }

        @Override
        public CancellationTokenRegistration register(Action<? extends RuntimeException> callback)
        {
            return register(callback, true);
        }

        @Override
        public CancellationTokenRegistration register(Action<? extends RuntimeException> callback, boolean invokeOnCurrentScheduler)
        {
            if (callback == null)
                throw new IllegalArgumentException();

            boolean cancellationRequested;
            // The scheduler is the one current at registration, not at cancellation.
            AsyncScheduler scheduler = invokeOnCurrentScheduler ? AsyncSchedulers.current() : null;

            synchronized (syncObject)
            {
                cancellationRequested = this.cancellationRequested;

                if (!cancellationRequested)
                {
                    if (this.observers == null)
                    {
                        this.observers = new LinkedHashMap<>(2);
                    }
                    else if (this.observers.containsKey(callback))
                    {
                        throw new IllegalStateException();
                    }

                    this.observers.put(callback, scheduler);
                }
            }

            if (cancellationRequested)
            {
                // Invoked outside the lock on the calling thread, regardless of
                // invokeOnCurrentScheduler; there is nothing to unregister afterwards.
                callback.invoke();
                return DummyRegistration;
            }
            else
            {
                return () -> {
                    synchronized (syncObject)
                    {
                        // After cancellation the map has been detached, so removing has no effect.
                        if (CancellationTokenSourceToken.this.cancellationRequested)
                            return;

                        Map<? extends Action<? extends RuntimeException>, AsyncScheduler> currentListeners = observers;

                        if (currentListeners != null)
                        {
                            currentListeners.remove(callback);
                        }
                    }
                };
            }
        }

        /**
         * Throws a CancellationException if this token has had cancellation requested.
         */
        @Override
        public void throwIfCancellationRequested()
        {
            if (isCancellationRequested())
                throw new java.util.concurrent.CancellationException();
        }
    }

    private static final CancellationTokenRegistration DummyRegistration = () -> {
    };
}
