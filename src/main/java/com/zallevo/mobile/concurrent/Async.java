package com.zallevo.mobile.concurrent;

import com.zallevo.mobile.utils.Action;
import com.zallevo.mobile.utils.Func;
import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.KeyValuePair;
import com.zallevo.mobile.utils.Tuple;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import net.dalsalix.mc.concurrent.AbstractPromise;
import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.concurrent.AsyncStackTrace;
import net.dalsalix.mc.concurrent.AsyncTaskSettings;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.Log;

public class Async
{
    /**
     * Four core threads, at most 100, with extra threads ending after one idle second.
     * SynchronousQueue holds nothing, so each task needs a free or new thread; once 100 are busy,
     * AbortPolicy rejects further tasks instead of queueing them.
     */
    private static final AsyncScheduler defaultWorkerScheduler = AsyncSchedulers.fromExecutor(
            new ThreadPoolExecutor(4, 100, 1000, TimeUnit.MILLISECONDS, new SynchronousQueue<>(), new ThreadPoolExecutor.AbortPolicy()));

    private Async()
    {

    }

    /**
     * Creates an AsyncResult from an exception.
     * When get() of the returned AsyncResult is called, it will throw an AsyncException
     * with the specified exception attached.
     * @param ex Exception attached to the AsyncException to be thrown.
     * @return AsyncResult to be returned.
     */
    public static <T> AsyncResult<T> AsyncResultFromException(final Exception ex)
    {
        // Captured when the result is created, not when get() runs, so the async trace points at
        // the code that produced the failure. Passing 1 drops this method's own frame.
        final AsyncTaskState catchPoint = captureTaskState(1);

        return new AsyncResult<T>()
        {
            @Override
            @SneakyThrows
            public T get()
            {
                // Every get() throws a new AsyncException around the same inner exception.
                throw new AsyncException(ex, catchPoint == null ? null : catchPoint.getAsyncStackTrace());
            }
        };
    }

    /**
     * Creates an AsyncResult from a result.
     * When get() of the returned AsyncResult is called, it will return the specified result.
     * @param result Result to be returned.
     * @return AsyncResult to be returned.
     */
    public static <T> AsyncResult<T> AsyncResultFromResult(final T result)
    {
        return new AsyncResult<T>()
        {
            @Override
            public T get()
            {
                return result;
            }
        };
    }

    /**
     * Creates a Promise from an AsyncResult.
     * Registered callbacks will be called immediately (or on the scheduler
     * as provided by Async.switchToScheduler).
     */
    public static <T> Promise<T> PromiseFromAsyncResult(final AsyncResult<? extends T> asyncResult)
    {
        // Rejected here rather than failing later inside getResult() or a callback.
        if (asyncResult == null)
            throw new IllegalArgumentException();

        return new AbstractPromise<T>()
        {
            @Override
            public AsyncResult<? extends T> getResult()
            {
                return asyncResult;
            }

            @Override
            public void register(AsyncCallback<? super T> callback)
            {
                // Runs the callback synchronously on the registering thread, once per register
                // call. A chain of already completed promises therefore nests calls on one stack.
                callback.onResult(asyncResult);
            }
        };
    }

    /**
     * Creates a Promise from an exception.
     * When the returned Promises result is queried, an AsyncException is thrown,
     * with the specified exception as inner exception.
     * @param ex Exception to be stored in the returned Promise.
     * @return The new AsyncTask.
     */
    public static <T> Promise<T> PromiseFromException(final Exception ex)
    {
        if (ex == null)
            throw new IllegalArgumentException();

        return PromiseFromAsyncResult(AsyncResultFromException(ex));
    }

    /**
     * Creates a Promise from a result.
     * Registered callbacks will be called immediately (or on the scheduler
     * as provided by Async.switchToScheduler).
     * @param result TaskResult to be stored in the returned Promise.
     * @return The new AsyncTask.
     */
    public static <T> Promise<T> PromiseFromResult(T result)
    {
        return PromiseFromAsyncResult(AsyncResultFromResult(result));
    }

    // region Async Stack Trace

    static class AsyncTaskState
    {
        private final AsyncStackTrace _asyncStackTrace;
        private final AsyncTaskSettings _asyncTaskSettings;

        public AsyncTaskState(AsyncStackTrace asyncStackTrace, AsyncTaskSettings asyncTaskSettings)
        {
            _asyncStackTrace = asyncStackTrace;
            _asyncTaskSettings = asyncTaskSettings;
        }

        public AsyncStackTrace getAsyncStackTrace()
        {
            return _asyncStackTrace;
        }

        public AsyncTaskSettings getAsyncTaskSettings()
        {
            return _asyncTaskSettings;
        }
    }

    /**
     * Captures the current async task state
     * @param trimFrames Number of stack frames to trim (0 if this method should be part of the captured stack trace)
     * @return Captured settings
     */
    static AsyncTaskState captureTaskState(int trimFrames)
    {
        // Settings are always captured; the stack trace only when enabled, otherwise it stays
        // null. The +1 drops this method's own frame.
        AsyncTaskSettings asyncTaskSettings = AsyncTaskSettings.getCurrent();
        AsyncStackTrace asyncStackTrace = null;

        if (Boolean.TRUE.equals(asyncTaskSettings.getAsyncStackTraceEnabled()))
        {
            asyncStackTrace = AsyncStackTrace.capture(trimFrames + 1);
        }

        return new AsyncTaskState(asyncStackTrace, asyncTaskSettings);
    }

    private static String formatStackTrace(StackTraceElement[] stacktrace)
    {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);

        for (StackTraceElement traceElement : stacktrace)
        {
            if (traceElement == null)
                continue;

            printWriter.println("  at " + traceElement.toString());
        }

        printWriter.flush();

        return writer.toString();
    }

    // endregion

    static class AsyncTaskStateBackup
    {
        private final AsyncStackTrace.AsyncStackTraceFrame asyncStackTraceFrame;
        private final AsyncTaskSettings asyncTaskSettings;

        public AsyncTaskStateBackup(AsyncStackTrace.AsyncStackTraceFrame asyncStackTraceFrame, AsyncTaskSettings asyncTaskSettings)
        {
            this.asyncStackTraceFrame = asyncStackTraceFrame;
            this.asyncTaskSettings = asyncTaskSettings;
        }

        public AsyncStackTrace.AsyncStackTraceFrame getAsyncStackTraceFrame()
        {
            return asyncStackTraceFrame;
        }

        public AsyncTaskSettings getAsyncTaskSettings()
        {
            return asyncTaskSettings;
        }
    }

    /**
     * Applies the captured async task state and returns a backup of the previous one
     */
    static AsyncTaskStateBackup overrideTaskState(AsyncTaskState state)
    {
        // Backup the current state
        AsyncTaskSettings previousTaskSettings = AsyncTaskSettings.getCurrent();
        AsyncTaskSettings newTaskSettings = state.getAsyncTaskSettings();
        AsyncStackTrace.AsyncStackTraceFrame asyncStackTraceFrame = null;

        // The async stack is only replaced when the captured settings enable traces. Otherwise the
        // backup frame stays null and restoreTaskState leaves the stack alone.
        if (Boolean.TRUE.equals(newTaskSettings.getAsyncStackTraceEnabled()))
        {
            asyncStackTraceFrame = AsyncStackTrace.overrideAsyncStack(state.getAsyncStackTrace());
        }

        // Apply the captured task state
        AsyncTaskSettings.setCurrent(state.getAsyncTaskSettings());

        // Keeps the settings read before setCurrent, so the restore goes back to the caller's
        // state.
        return new AsyncTaskStateBackup(asyncStackTraceFrame, previousTaskSettings);
    }

    /**
     * Restores a previously backed-up task state
     * @param backup Backup
     */
    static void restoreTaskState(AsyncTaskStateBackup backup)
    {
        AsyncStackTrace.AsyncStackTraceFrame asyncStackTraceFrame = backup.getAsyncStackTraceFrame();

        // A null frame means overrideTaskState did not replace the stack, so there is nothing to
        // undo.
        if (asyncStackTraceFrame != null)
        {
            AsyncStackTrace.restore(asyncStackTraceFrame);
        }

        // Settings are restored unconditionally, because overrideTaskState always replaces them.
        AsyncTaskSettings.setCurrent(backup.getAsyncTaskSettings());
    }

    // region Linq-style operations
    /**
     * Forwards the result of the specified promise to the specified PromiseSource.
     * @param fwd       Promise to be forwarded.
     * @param target    PromiseSource that will receive the forwarded result.
     * @param <T>       Result type of the promise.
     */
    private static <T> void forwardPromise(final Promise<T> fwd, final PromiseSource<T> target)
    {
        fwd.register(new AsyncCallback<T>()
        {
            @Override
            public void onResult(AsyncResult<? extends T> result)
            {
                // Values and exceptions pass through unchanged.
                target.setAsyncResult(result);
            }
        });
    }

    /**
     * Waits for all promises to complete, then combines
     * their results.
     *
     * @param promises Promises to wait for
     * @param <T>      Type of results
     * @return New promise yielding the combined results.
     */
    public static <T> Promise<List<T>> whenAll(List<? extends Promise<? extends T>> promises)
    {
        // Unwrapping happens in input order, so the first failed promise by index fails the
        // combined promise, even if another failed earlier in time.
        return whenAllWithAsyncResults(promises)
                .continueOnUi(new Func1<List<AsyncResult<? extends T>>, List<T>, RuntimeException>()
                {
                    @Override
                    public List<T> invoke(List<AsyncResult<? extends T>> results)
                    {
                        List<T> resultList = new ArrayList<>(results.size());

                        for (AsyncResult<? extends T> result : results)
                        {
                            resultList.add(result.get());
                        }

                        return resultList;
                    }
                });
    }

    /**
     * Waits for all promises to complete, then combines
     * their results.
     *
     * @param promise1 First promise to wait for
     * @param promise2 Second promise to wait for
     * @return New promise yielding the combined results.
     */
    public static <T> Promise<List<T>> whenAll(final Promise<? extends T> promise1,
                                               final Promise<? extends T> promise2)
    {
        List<Promise<? extends T>> list = new ArrayList<>();
        list.add(promise1);
        list.add(promise2);
        return whenAll(list);
    }

    /**
     * Waits for all promises to complete, then combines
     * their results.
     *
     * @param promise1 First promise to wait for
     * @param promise2 Second promise to wait for
     * @param promise3 Third promise to wait for
     * @return New promise yielding the combined results.
     */
    public static <T> Promise<List<T>> whenAll(final Promise<? extends T> promise1,
                                               final Promise<? extends T> promise2,
                                               final Promise<? extends T> promise3)
    {
        List<Promise<? extends T>> list = new ArrayList<>();
        list.add(promise1);
        list.add(promise2);
        list.add(promise3);
        return whenAll(list);
    }

    /**
     * Waits for all promises to complete, then combines
     * their results.
     *
     * @param promises Promises to wait for
     * @param <T>      Type of results
     * @return New promise yielding the async results of all promises.
     */
    public static <T> Promise<List<AsyncResult<? extends T>>> whenAllWithAsyncResults(List<? extends Promise<? extends T>> promises)
    {
        // Without this the loop registers nothing and the promise would never complete.
        if (promises.size() == 0)
        {
            return PromiseFromResult(Collections.emptyList());
        }

        final PromiseSource<List<AsyncResult<? extends T>>> res = new PromiseSource<>();
        // Keyed by index in a TreeMap, so values() come back in input order whatever the
        // completion order. For example, with promises completing in the order 2, 0, 1, the map
        // ends up as {0:r0, 1:r1, 2:r2}.
        final Map<Integer, AsyncResult<? extends T>> srcResults = new TreeMap<>();

        final int count = promises.size();

        for (int i = 0; i < count; i++)
        {
            final int resultIdx = i;

            promises.get(i).register(new AsyncCallback<T>()
            {
                @Override
                public void onResult(AsyncResult<? extends T> result)
                {
                    boolean completed;

                    //noinspection SynchronizationOnLocalVariableOrMethodParameter
                    synchronized (srcResults)
                    {
                        srcResults.put(resultIdx, result);
                        // Puts happen under the lock, so when each promise reports once, only the
                        // callback that adds the last index sees size == count and completes the
                        // result.
                        completed = srcResults.size() >= count;
                    }

                    if (completed)
                    {
                        // The copy is taken outside the lock; no further puts are expected once
                        // all indices are present.
                        res.setResult(new ArrayList<AsyncResult<? extends T>>(srcResults.values()));
                    }
                }
            });
        }

        return res.getPromise();
    }

    /**
     * Waits for all promises to complete, then combines
     * their results.
     *
     * @param promise1 First promise to wait for
     * @param promise2 Second promise to wait for
     * @return New promise yielding the async results of all promises.
     */
    public static <T> Promise<List<AsyncResult<? extends T>>> whenAllWithAsyncResults(final Promise<? extends T> promise1,
                                                                                      final Promise<? extends T> promise2)
    {
        List<Promise<? extends T>> list = new ArrayList<>();
        list.add(promise1);
        list.add(promise2);
        return whenAllWithAsyncResults(list);
    }

    /**
     * Waits for all promises to complete, then combines
     * their results.
     *
     * @param promise1 First promise to wait for
     * @param promise2 Second promise to wait for
     * @param promise3 Third promise to wait for
     * @return New promise yielding the async results of all promises.
     */
    public static <T> Promise<List<AsyncResult<? extends T>>> whenAllWithAsyncResults(final Promise<? extends T> promise1,
                                                                                      final Promise<? extends T> promise2,
                                                                                      final Promise<? extends T> promise3)
    {
        List<Promise<? extends T>> list = new ArrayList<>();
        list.add(promise1);
        list.add(promise2);
        list.add(promise3);
        return whenAllWithAsyncResults(list);
    }

    /**
     * Waits for any promise to complete.
     *
     * @param promises Promises to wait for
     * @param <T>      Type of results
     * @return Promise yielding the index and result of the promise having completed.
     */
    public static <T> Promise<KeyValuePair<Integer, AsyncResult<? extends T>>> whenAny(List<? extends Promise<? extends T>> promises)
    {
        if (promises.size() == 0)
        {
            // An empty list resolves at once with null instead of an index/result pair.
            return PromiseFromResult(null);
        }

        // The first callback to run wins, and later completions are ignored.
        final Holder<Boolean> completed = new Holder<>();
        completed.value = false;

        final PromiseSource<KeyValuePair<Integer, AsyncResult<? extends T>>> promiseSource
                = new PromiseSource<>();

        int i = 0;
        for (Promise<? extends T> promise : promises)
        {
            final int iFinal = i;
            promise.register(new AsyncCallback<T>()
            {
                @Override
                public void onResult(AsyncResult<? extends T> result)
                {
                    // Checked and set under the lock, so of two callbacks on different threads
                    // only one completes the promise.
                    //noinspection SynchronizationOnLocalVariableOrMethodParameter
                    synchronized (completed)
                    {
                        if (completed.value)
                            return;

                        completed.value = true;
                    }

                    // The key is the promise's position in the input list.
                    promiseSource.setResult(new KeyValuePair<Integer, AsyncResult<? extends T>>(iFinal, result));
                }
            });

            i++;
        }

        return promiseSource.getPromise();
    }

    /**
     * Waits for any promise to complete.
     *
     * @param promises Promises to wait for
     * @return Promise yielding the index and result of the promise having completed.
     */
    public static <T> Promise<KeyValuePair<Integer, AsyncResult<? extends T>>> whenAny(Promise<? extends T>... promises)
    {
        return whenAny(Arrays.asList(promises));
    }

    /**
     * Waits for all promises to complete, then combines
     * their results.
     *
     * @param promise1 First promise to wait for
     * @param promise2 Second promise to wait for
     * @param <T1>     Type of promise1
     * @param <T2>     Type of promise2
     * @return New promise yielding both results.
     */
    public static <T1, T2> Promise<Tuple<T1, T2>> whenBoth(final Promise<? extends T1> promise1,
                                                           final Promise<? extends T2> promise2)
    {
        List<Promise<?>> list = new ArrayList<>();
        list.add(promise1);
        list.add(promise2);

        // The types are erased to Object here; the casts below rely on whenAll keeping input
        // order, so index 0 is promise1.
        return whenAll(list)
                .continueOnUi(new Func1<List<Object>, Tuple<T1, T2>, RuntimeException>()
                {
                    @Override
                    public Tuple<T1, T2> invoke(List<Object> results)
                    {
                        return new Tuple<>((T1) results.get(0),
                                (T2) results.get(1));
                    }
                });
    }
    // endregion

    /**
     * Returns a promise yielding no result when after the specified delay elapses.
     * @param delayInMilliseconds Delay in milliseconds
     * @return Result.
     */
    public static Promise<Void> delayAsync(long delayInMilliseconds)
    {
        return delayAsync(delayInMilliseconds, null);
    }

    /**
     * Returns a promise yielding no result when after the specified delay elapses.
     * @param delayInMilliseconds Delay in milliseconds
     * @param cancellationToken CancellationToken
     * @return Result.
     */
    public static Promise<Void> delayAsync(long delayInMilliseconds, final CancellationToken cancellationToken)
    {
        PromiseSource<Void> result = new PromiseSource<>();

        // The timer runs on the caller's current scheduler.
        AsyncScheduler timeoutScheduler = AsyncSchedulers.current();

        // trySetResult is used because cancellation may already have completed the promise. If the
        // scheduler refuses the post, the promise fails at once and the token is never attached.
        if (!timeoutScheduler.postDelayed(() -> result.trySetResult(null), delayInMilliseconds))
        {
            result.trySetException(new RejectedExecutionException());
            return result.getPromise();
        }

        // The one-argument overload passes a null token.
        return result.getPromise().cancelable(cancellationToken, true);
    }

    /**
     * Creates an async task that is scheduled using a default executor,
     * and supports cancellation.
     *
     * @return New task
     */
    public static <T> Promise<T> executeAsync(final Func<T, ? extends Exception> action)
    {
        return executeOnScheduler(defaultWorkerScheduler, action);
    }

    /**
     * Creates an async task that is scheduled using the specified scheduler,
     * and supports cancellation.
     *
     * @return New task
     */
    public static <T> Promise<T> executeOnScheduler(AsyncScheduler asyncScheduler, final Func<T, ? extends Exception> action)
    {
        final PromiseSource<T> promiseSource = new PromiseSource<>();

        // The action runs on the scheduler's thread, and any exception it throws becomes the
        // promise's exception.
        if (!asyncScheduler.post(() -> {
            T result;

            try
            {
                result = action.invoke();
            }
            catch (Exception ex)
            {
                promiseSource.setException(ex);
                return;
            }

            // This call sits outside the try block, so an exception thrown while completing is not
            // caught and turned into a second completion.
            promiseSource.setResult(result);
        }))
        {
            // The caller's stack trace is logged because a rejection has no failing action to
            // point at.
            Log.e("Async", "Couldn't enqueue async task. Failed task: " + promiseSource.getCallerStackTrace());

            promiseSource.setException(new RejectedExecutionException());
        }

        return promiseSource.getPromise();
    }

    /**
     * Creates an async task that executes the specified action.
     * This method is intended to simplify chaining of async
     * functions.
     *
     * @return New task
     */
    public static Promise<Void> first()
    {
        return PromiseFromResult(null);
    }

    /**
     * Creates an async task that executes the specified action.
     * This method is intended to simplify chaining of async
     * functions. This variant should be used in cases where no
     * initial result is being passed.
     *
     * @param action Action to be executed by the promise.
     * @return New task
     */
    public static <Void> Promise<Void> first(Action<? extends Exception> action)
    {
        // The type parameter named Void shadows java.lang.Void, so callers may bind any type; the
        // value is always null.
        if (action == null)
        {
            throw new NullPointerException();
        }

        try
        {
            // Runs synchronously on the calling thread. A thrown exception becomes a failed
            // promise instead of propagating.
            action.invoke();
        }
        catch (Exception ex)
        {
            return PromiseFromException(ex);
        }

        return PromiseFromResult(null);
    }

    /**
     * Creates an async task that executes the specified action.
     * This method is intended to simplify chaining of async
     * functions.
     *
     * @param action Action to be executed by the promise.
     * @return New task
     */
    public static <T> Promise<T> first(Func<T, ? extends Exception> action)
    {
        if (action == null)
        {
            throw new NullPointerException();
        }

        T result;

        try
        {
            // Runs synchronously; exceptions become a failed promise.
            result = action.invoke();
        }
        catch (Exception ex)
        {
            return PromiseFromException(ex);
        }

        return PromiseFromResult(result);
    }

    /**
     * Executes the specified promise-returning-action, extracting the inner promise
     * and returning it. This way, executing exceptions will not be delegated to the promise
     * being returned.
     * This method is intended to simplify chaining of async
     * functions.
     *
     * @param action Action to be executed by the promise.
     * @return New promise
     */
    public static <T> Promise<T> firstAsync(Func<Promise<T>, RuntimeException> action)
    {
        // Turns
        //    Async.whenSomething()
        //      .continueOnUI(() -> firstAsync(action)
        // into
        //    Async.whenSomething()
        //      .continueOnUI(() -> action)
        return action.invoke();
    }

    /**
     * Same as first, but sets an AsyncTaskSettings object that specifies the async settings to
     * use for subsequent tasks.
     */
    public static Promise<Void> firstWithAsyncStackTraceEnabled(boolean asyncStackTraceEnabled)
    {
        // Only the stack-trace flag is set; withSettings lays it over the settings current at each
        // register call.
        AsyncTaskSettings taskSettings = new AsyncTaskSettings.Builder()
                .setAsyncStackTraceEnabled(asyncStackTraceEnabled)
                .build();

        return withSettings(first(), taskSettings);
    }

    /**
     * Async loop, invoking the provided action initiate iterations.
     *
     * @param iterations Fixed number of iterations to process.
     * @param action     Action to execute. The action must return LoopResult.Continue to make the loop continue to the next iteration.
     * @return New task
     */
    public static Promise<Void> forAsync(final int iterations, final Func1<Integer, Promise<LoopResult>, ? extends RuntimeException> action)
    {
        // The counter is shared across iterations and only advanced after each iteration's promise
        // resolves.
        final Holder<Integer> currentIndex = new Holder<>(0);

        // Zero iterations completes at once without calling the action. A negative count is not
        // caught here: the action runs once with index 0, then 1 >= iterations breaks.
        if (iterations == 0)
        {
            return Async.first();
        }

        return Async.loopAsync(() -> action.invoke(currentIndex.value)
                .continueOnUi(loopResult -> {
                    currentIndex.value = currentIndex.value + 1;
                    // The count wins over the action's Continue. With iterations = 3, the indices
                    // run 0, 1, 2, and after the third the counter is 3, which forces Break. The
                    // action may still break earlier.
                    return currentIndex.value >= iterations ? LoopResult.Break : loopResult;
                }));
    }

    /**
     * Iterates over the specified enumerable, passing each enumerated
     * object to the provided action.
     *
     * @param enumerable  Enumerable containing objects to process.
     * @param action      Action to execute. The action must return LoopResult.Continue to make the loop continue to the next iteration.
     * @param <T>         Type of enumerated objects.
     * @return New task
     */
    public static <T> Promise<Void> foreachAsync(final Iterable<? extends T> enumerable, final Func1<T, Promise<LoopResult>, ? extends RuntimeException> action)
    {
        // The iterator is taken once, so the iterable is traversed a single time. When it is
        // empty, the loop breaks at once and the action is never called.
        final Iterator<? extends T> iterator = enumerable.iterator();

        return Async.loopAsync(() -> {
            if (!iterator.hasNext())
            {
                return PromiseFromResult(LoopResult.Break);
            }

            return action.invoke(iterator.next());
        });
    }

    /**
     * Iterates over the specified enumerable, passing each enumerated
     * object to the provided action.
     *
     * @param enumerable  Enumerable containing objects to process.
     * @param action      Action to execute on each element. The wrapped value will be added to the resulting list.
     * @param <TIn>       Type of enumerated objects.
     * @param <TOut>      Type of result objects.
     * @return New task
     */
    public static <TIn, TOut> Promise<List<TOut>> foreachResAsync(final Iterable<? extends TIn> enumerable, final Func1<TIn, Promise<TOut>, ? extends RuntimeException> action)
    {
        final List<TOut> result;

        if (enumerable instanceof Collection<?>)
        {
            // Pre-sized when the size is known.
            result = new ArrayList<>(((Collection<?>) enumerable).size());
        }
        else
        {
            result = new ArrayList<>();
        }

        return foreachAsync(enumerable, innerVal -> action.invoke(innerVal)
                .continueOnUi(outerVal -> {
                    // Results are appended in iteration order. A failing action fails the whole
                    // promise, and asConst then never delivers the partial list.
                    result.add(outerVal);
                    return LoopResult.Continue;
                })).asConst(result);
    }

    /**
     * Async while loop.
     *
     * @param action Action to execute. The action must return LoopResult.Continue to make the loop continue to the next iteration.
     * @return New task
     */
    public static Promise<Void> loopAsync(final Func<Promise<LoopResult>, RuntimeException> action)
    {
        // The scheduler is captured at call time. Later iterations are posted to it instead of
        // being called directly, so promises that complete synchronously do not nest one stack
        // frame per iteration.
        final AsyncScheduler scheduler = AsyncSchedulers.current();
        final PromiseSource<Void> res = new PromiseSource<>();
        // Captured once, so every iteration sees the caller's settings and async stack.
        final AsyncTaskState capturedTaskState = captureTaskState(0);

        Runnable iteration = new Runnable()
        {
            @Override
            public void run()
            {
                // The state is applied only while the action runs and is restored in finally even
                // if it throws. An exception from the action itself is not caught here; on the
                // first iteration it reaches the caller of loopAsync, on a later one it fails the
                // loop's promise (see the post below).
                AsyncTaskStateBackup backup = overrideTaskState(capturedTaskState);

                Promise<LoopResult> actionResult;

                try
                {
                    actionResult = action.invoke();
                }
                finally
                {
                    restoreTaskState(backup);
                }

                // A null promise ends the loop successfully.
                if (actionResult == null)
                {
                    res.setResult(null);
                    return;
                }

                actionResult.register(result ->
                {
                    LoopResult loopResult;

                    try
                    {
                        loopResult = result.get();
                    }
                    catch (Exception ex)
                    {
                        res.setException(ex);
                        return;
                    }

                    // A null LoopResult counts as Continue; any other non-Continue value stops the
                    // loop.
                    if (loopResult != null && loopResult != LoopResult.Continue)
                    {
                        res.setResult(null);
                        return;
                    }

                    // A later iteration has no caller to throw to, and a refused post would end
                    // the loop silently; both fail the loop's promise instead.
                    if (!scheduler.post(() -> {
                        try
                        {
                            run();
                        }
                        catch (Exception ex)
                        {
                            res.setException(ex);
                        }
                    }))
                    {
                        res.setException(new RejectedExecutionException());
                    }
                });
            }
        };

        // The first iteration runs synchronously on the caller's thread.
        iteration.run();

        return res.getPromise();
    }

    public static <T> Promise<T> switchToScheduler(AsyncScheduler newScheduler, Func<Promise<T>, RuntimeException> action)
    {
        // The result is delivered on the scheduler current at call time.
        return switchToScheduler(newScheduler, AsyncSchedulers.current(), action);
    }

    public static <T> Promise<T> switchToScheduler(AsyncScheduler newScheduler, AsyncScheduler resultScheduler, Func<Promise<T>, RuntimeException> action)
    {
        // The result promise is bound to resultScheduler, not to newScheduler.
        final PromiseSource<T> result = new PromiseSource<>(resultScheduler);

        if (!newScheduler.post(() -> {
            Promise<T> actionResult;

            try
            {
                actionResult = action.invoke();
            }
            catch (Exception ex)
            {
                result.setException(ex);
                return;
            }

            forwardPromise(actionResult, result);
        }))
        {
            // When the post fails, the action never runs.
            result.setException(new RuntimeException("Couldn't schedule operation."));
        }

        return result.getPromise();
    }

    /**
     * Creates a Promise forwarding the result of the given Promise.
     *
     * While a callback is being registered, the specified settings are applied on top of
     * the current settings; the previous settings are restored afterwards.
     */
    public static Promise<Void> withSettings(final Promise<Void> promise, final AsyncTaskSettings settings)
    {
        // Only register is affected; getResult passes straight through.
        return new AbstractPromise<Void>()
        {
            @Override
            public AsyncResult<? extends Void> getResult()
            {
                return promise.getResult();
            }

            @Override
            public void register(AsyncCallback<? super Void> callback)
            {
                // The previous settings are read first and restored in finally, so a throwing
                // register cannot leave the merged settings in place.
                AsyncTaskSettings previousSettings = AsyncTaskSettings.getCurrent();
                try
                {
                    AsyncTaskSettings.setCurrent(previousSettings.withValues(settings));
                    promise.register(callback);
                }
                finally
                {
                    AsyncTaskSettings.setCurrent(previousSettings);
                }
            }
        };
    }
}
