package com.zallevo.mobile.concurrent;

import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.concurrent.AbstractPromise;
import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.concurrent.AsyncStackTrace;

/**
 * Used to control the state of underlying Promise.
 *
 * <p>This resembles the C#/.NET TaskCompletionSource.</p>
 */
public class PromiseSource<T>
{
    /// <summary>Implements a promise, linked to a {@link PromiseSource}.</summary>
    private static class PromiseSourcePromise<T> extends AbstractPromise<T>
    {
        /// <summary>The context it which continuations are invoked.</summary>
        private final AsyncScheduler scheduler;

        /// <summary>The task state in which all asynchronous continuations are executed.</summary>
        private final Async.AsyncTaskState asyncTaskStateToContinue;

        /// <summary>Result of the promise.</summary>
        /// <remarks>Access needs to be synchronized on {@link PromiseSourcePromise#syncObj}.</remarks>
        private AsyncResult<? extends T> result = null;

        /// <summary>Is locked for member access.</summary>
        private final Object syncObj = new Object();

        /// <summary>Contains the first callback registered for notification. It is kept separate from {@link PromiseSourcePromise#moreCallbacks} to reduce memory allocation for the single callback case.</summary>
        /// <remarks>Access needs to be synchronized on {@link PromiseSourcePromise#syncObj}.</remarks>
        private AsyncCallback<? super T> firstCallback = null;

        /// <summary>Contains further callbacks registered for notification. Contains nothing if {@link PromiseSourcePromise#firstCallback} is null.</summary>
        /// <remarks>Access needs to be synchronized on {@link PromiseSourcePromise#syncObj}.</remarks>
        private List<AsyncCallback<? super T>> moreCallbacks;

        /// <summary>Creates a new instance using the task context to execute continuations in.</summary>
        /// <param name="scheduler">The scheduler to continue in. Must not be <code>null</code>.</param>
        /// <throws>RuntimeException When <paramref name="scheduler"/> is <code>null</code>.</throws>
        public PromiseSourcePromise(AsyncScheduler scheduler)
        {
            // The creator's task state is captured at construction. Continuations and exception
            // wrapping later run in this state, and getCallerStackTrace reads its stack trace.
            this.asyncTaskStateToContinue = Async.captureTaskState(1);

            // A null scheduler is rejected because every continuation is posted through it.
            if (scheduler == null)
                throw new RuntimeException();

            this.scheduler = scheduler;
        }

        @Override
        public AsyncResult<? extends T> getResult()
        {
            synchronized (this.syncObj)
            {
                return this.result;
            }
        }

        @Override
        public void register(AsyncCallback<? super T> callback)
        {
            registerContinuation(callback);
        }

        /// <summary>Registers a continuation for notification.</summary>
        private void registerContinuation(AsyncCallback<? super T> continuation)
        {
            // The decision is made under the lock, but scheduling happens after the lock is
            // released. This keeps continuation dispatch out of syncObj.
            boolean scheduleContinuationNow = false;

            synchronized (this.syncObj)
            {
                // See if we already have the result:
                if (this.result != null)
                {
                    scheduleContinuationNow = true;
                }
                else
                {
                    // The first continuation is kept in a field, and the list is only created for
                    // the second and later ones. Registration order is preserved.
                    if (this.firstCallback == null)
                    {
                        this.firstCallback = continuation;
                    }
                    else
                    {
                        if (this.moreCallbacks == null)
                        {
                            this.moreCallbacks = new ArrayList<>();
                        }

                        this.moreCallbacks.add(continuation);
                    }
                }
            }

            if (scheduleContinuationNow)
            {
                scheduleCallback(continuation);
            }
        }

        /// <summary>Runs a continuation in the correct task state.</summary>
        private void scheduleCallback(final AsyncCallback<? super T> continuation)
        {
            // Continuations always go through the scheduler, even when the result already exists.
            // The overridden task state is restored in finally, so a throwing continuation does
            // not leave the creator's state in place.
            this.scheduler.post(() ->
            {
                Async.AsyncTaskStateBackup backup = Async.overrideTaskState(PromiseSourcePromise.this.asyncTaskStateToContinue);
                try
                {
                    continuation.onResult(PromiseSourcePromise.this.result);
                }
                finally
                {
                    Async.restoreTaskState(backup);
                }
            });
        }

        /// <summary>Tries to set the asynchronous result.</summary>
        /// <returns>Returns <code>true</code> if succeeding, <code>false</code> if the result has already been set.</returns>
        /// <throws>IllegalArgumentException if <paramref name="asyncResult"/> is <code>null</code>.</throws>
        private boolean trySetAsyncResult(AsyncResult<? extends T> asyncResult)
        {
            // Null is refused because a null result field is what marks the promise as not
            // completed.
            if (asyncResult == null)
            {
                throw new IllegalArgumentException();
            }

            // The first result set wins. Later attempts return false and never replace it.
            synchronized (PromiseSourcePromise.this.syncObj)
            {
                // See if we already have a result.
                if (PromiseSourcePromise.this.result != null)
                {
                    return false;
                }

                PromiseSourcePromise.this.result = asyncResult;
            }

            // Notify registered callbacks
            if (PromiseSourcePromise.this.firstCallback != null)
            {
                scheduleCallback(PromiseSourcePromise.this.firstCallback);
                PromiseSourcePromise.this.firstCallback = null;
            }

            if (PromiseSourcePromise.this.moreCallbacks != null)
            {
                for (AsyncCallback<? super T> callback : PromiseSourcePromise.this.moreCallbacks)
                {
                    scheduleCallback(callback);
                }

                PromiseSourcePromise.this.moreCallbacks = null;
            }

            return true;
        }
    }

    /// <summary>Backing field for {@link PromiseSource#getPromise} property.</summary>
    private final PromiseSourcePromise<T> promise;

    /// <summary>Creates a new promise source.</summary>
    public PromiseSource()
    {
        // Continuations run on whatever scheduler is current for the thread that creates the
        // source.
        this(AsyncSchedulers.current());
    }

    /// <summary>Creates a new promise source, using the specified context to execute continuations in.</summary>
    /// <param name="scheduler">The scheduler to continue in. Must not be <code>null</code>.</param>
    /// <throws>RuntimeException When <paramref name="scheduler"/> is <code>null</code>.</throws>
    public PromiseSource(AsyncScheduler scheduler)
    {
        this.promise = new PromiseSourcePromise<T>(scheduler);
    }

    /// <summary>Trace of caller of the constructor method.</summary>
    public AsyncStackTrace getCallerStackTrace()
    {
        // This is the stack trace captured when the promise was created, not when it completed.
        return this.promise.asyncTaskStateToContinue.getAsyncStackTrace();
    }

    /// <summary>The promise that is linked to this promise source.</summary>
    public Promise<T> getPromise()
    {
        return this.promise;
    }

    public AsyncResult<? extends T> getResult()
    {
        return this.promise.getResult();
    }

    /// <summary>Returns <code>true</code> if a result has been set for this instance.</summary>
    public boolean isCompleted()
    {
        // Completed means any result was set, a value or an exception.
        return this.promise.getResult() != null;
    }

    /// <summary>Sets the asynchronous result.</summary>
    /// <throws>IllegalStateException If the promise is already completed.</throws>
    public void setAsyncResult(AsyncResult<? extends T> asyncResult)
    {
        setAsyncResult(asyncResult, true);
    }

    /// <summary>Sets the asynchronous result.</summary>
    /// <returns>Returns <code>true</code> if succeeding, <code>false</code> if the result has already been set.</returns>
    private boolean setAsyncResult(AsyncResult<? extends T> asyncResult, boolean throwIfCompleted)
    {
        // throwIfCompleted separates set* methods, which throw IllegalStateException on a second
        // completion, from trySet* methods, which return false.
        if (!this.promise.trySetAsyncResult(asyncResult))
        {
            if (throwIfCompleted)
            {
                throw new IllegalStateException();
            }
            return false;
        }
        else
        {
            return true;
        }
    }

    /// <summary>Sets the <paramref name="exception"/> for the promise.</summary>
    /// <throws>IllegalStateException If the promise is already completed.</throws>
    public void setException(Exception exception)
    {
        setException(exception, true);
    }

    /// <summary>Sets the <paramref name="exception"/> for the promise.</summary>
    /// <returns>Returns <code>true</code> if succeeding, <code>false</code> if the result has already been set.</returns>
    /// <throws>IllegalStateException If the promise is already completed and <paramref name="throwIfCompleted"/> is <code>true</code>.</throws>
    private boolean setException(Exception exception, boolean throwIfCompleted)
    {
        // The exception is wrapped while the creator's task state is active. The caller's state is
        // restored afterwards, even if wrapping throws.
        Async.AsyncTaskStateBackup backup = Async.overrideTaskState(this.promise.asyncTaskStateToContinue);
        AsyncResult<? extends T> asyncResult;
        try
        {
            asyncResult = Async.AsyncResultFromException(exception);
        }
        finally
        {
            Async.restoreTaskState(backup);
        }
        return setAsyncResult(asyncResult, throwIfCompleted);
    }

    /// <summary>Sets the <paramref name="result"/> for the promise.</summary>
    /// <throws>IllegalStateException If the promise is already completed.</throws>
    public void setResult(T result)
    {
        setResult(result, true);
    }

    /// <summary>Sets the <paramref name="result"/> for the promise.</summary>
    /// <returns>Returns <code>true</code> if succeeding, <code>false</code> if the result has already been set.</returns>
    /// <throws>IllegalStateException If the promise is already completed and <paramref name="throwIfCompleted"/> is <code>true</code>.</throws>
    private boolean setResult(T result, boolean throwIfCompleted)
    {
        return setAsyncResult(Async.AsyncResultFromResult(result), throwIfCompleted);
    }

    /// <summary>Tries to set the asynchronous result.</summary>
    /// <returns>Returns <code>true</code> if succeeding, <code>false</code> if the result has already been set.</returns>
    /// <throws>IllegalArgumentException if <paramref name="asyncResult"/> is <code>null</code>.</throws>
    public boolean trySetAsyncResult(AsyncResult<? extends T> asyncResult)
    {
        // Unlike trySetException and trySetResult, this throws IllegalArgumentException for a null
        // argument instead of returning false.
        return this.promise.trySetAsyncResult(asyncResult);
    }

    /// <summary>Tries to set the <paramref name="exception"/> for the promise.</summary>
    /// <returns>Returns <code>true</code> if succeeding, <code>false</code> if the result has already been set.</returns>
    public boolean trySetException(Exception exception)
    {
        return setException(exception, false);
    }

    /// <summary>Tries to set the <paramref name="result"/> for the promise.</summary>
    /// <returns>Returns <code>true</code> if succeeding, <code>false</code> if the result has already been set.</returns>
    public boolean trySetResult(T result)
    {
        return setResult(result, false);
    }
}
