/*
 * Continuation, catch and finally calls each return a new promise. The Async variants take a
 * function that itself returns a promise, whose result becomes the result of the returned promise.
 * The WithAsyncResult variants receive the whole AsyncResult, so they also run after a failure.
 */
package com.zallevo.mobile.concurrent;

import com.zallevo.mobile.utils.Action;
import com.zallevo.mobile.utils.Func;
import com.zallevo.mobile.utils.Func1;

/**
 * The result of an asynchronous operation, pending until its {@link AsyncResult} is set.
 * Continuations run on the scheduler of the promise they are chained on ("OnUi").
 *
 * @param <T> The result type.
 */
public interface Promise<T> {

    /**
     * The result, or null while the promise is pending.
     */
    AsyncResult<? extends T> getResult();

    /**
     * Registers a callback that receives the result once it is set.
     */
    void register(AsyncCallback<? super T> callback);

    <TConvert> Promise<TConvert> asConst(TConvert value);

    Promise<Void> asVoid();

    Promise<T> cancelable(CancellationToken token, boolean trueCancellation);

    Promise<T> catchAsyncOnUi(Func1<AsyncException, Promise<T>, RuntimeException> exceptionHandler);

    /**
     * The handler gets the failure and returns a replacement value of type T, or throws to keep
     * the chain failed.
     */
    Promise<T> catchOnUi(Func1<AsyncException, T, ? extends Exception> exceptionHandler);

    void conclude();

    <TNext> Promise<TNext> continueAsyncOnUi(Func1<? super T, Promise<TNext>, ? extends Exception> task);

    <TNext> Promise<TNext> continueAsyncOnUiWithAsyncResult(Func1<AsyncResult<? extends T>, Promise<TNext>, ? extends Exception> task);

    <TNext> Promise<TNext> continueOnUi(Func1<? super T, TNext, ? extends Exception> task);

    <TNext> Promise<TNext> continueOnUiWithAsyncResult(Func1<AsyncResult<? extends T>, TNext, ? extends Exception> task);

    /**
     * These tasks take no argument, since Func and Action receive nothing, so they cannot see the
     * result they follow.
     */
    Promise<T> finallyAsyncOnUi(Func<Promise<Void>, ? extends Exception> task);

    Promise<T> finallyOnUi(Action<? extends Exception> task);
}
