/*
 * Builds the Promise combinators on top of the abstract register and getResult methods. Most of
 * them funnel into continueAsyncOnUiWithAsyncResult, which registers a callback on this promise
 * and forwards the promise returned by the task into a fresh PromiseSource. The value-returning,
 * exception-catching and constant-mapping variants wrap their task so that both thrown exceptions
 * and failed antecedents become failed promises. finallyOnUi and conclude register directly.
 * cancelable either races a PromiseSource against the token or checks the token only after the
 * original has completed.
 */
package net.dalsalix.mc.concurrent;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenRegistration;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;
import com.zallevo.mobile.utils.Action;
import com.zallevo.mobile.utils.Action1;
import com.zallevo.mobile.utils.Func;
import com.zallevo.mobile.utils.Func1;

import java.util.concurrent.CancellationException;

/**
 * Implements common promise utility methods in terms of abstract promise methods.
 *
 * @param <T> The Promise result type.
 */
public abstract class AbstractPromise<T> implements Promise<T> {
    /**
     * Hooks cancelFunc onto the token for as long as the promise is pending. It returns a promise
     * that completes like the input once the registration has been closed. A null token,
     * CancellationTokens.None or an already resolved promise (non-null getResult) returns the
     * input unchanged, with nothing registered.
     */
    private static <T> Promise<T> attachCancelFunc(
            Promise<T> promise,
            CancellationToken token,
            Action1<Promise<T>, ? extends RuntimeException> cancelFunc) {

        if (token == null || token == CancellationTokens.None) return promise;

        // The promise is already resolved. No need to hook cancellation.
        if (promise.getResult() != null) return promise;

        final Promise<T> cancelTarget = promise;

        // Causes the cancelFunc to be invoked when cancellation is requested.
        final CancellationTokenRegistration registration = token
                .register(() -> {
                    // A null cancelFunc is accepted: the registration is still made but does
                    // nothing when cancellation is requested.
                    if (cancelFunc != null)
                        cancelFunc.invoke(cancelTarget);
                });

        // At the end of the promise's lifetime, the registration is removed.
        promise = promise.finallyOnUi(registration::close);

        // Callers must chain on this returned promise rather than the input to observe completion
        // after deregistration.
        return promise;
    }

    @Override
    public <TConvert> Promise<TConvert> asConst(final TConvert value) {
        // The original value is discarded, but a failure still propagates, because continueOnUi
        // calls ar.get() before the lambda runs.
        return continueOnUi(t -> value);
    }

    @Override
    public Promise<Void> asVoid() {
        return continueOnUi(t -> null);
    }

    @Override
    public Promise<T> cancelable(CancellationToken token, boolean trueCancellation) {
        Promise<T> promise = this;

        // The returned promise is settled by whichever comes first: cancellation
        // (CancellationException) or the original's outcome forwarded through trySetAsyncResult.
        // Both paths use the try variants, so the second of the two does not conflict with the
        // first.
        if (trueCancellation) {
            PromiseSource<T> promiseSource = new PromiseSource<>();

            attachCancelFunc(
                    promise,
                    token,
                    (p) -> promiseSource.trySetException(new CancellationException()))
                    .register(promiseSource::trySetAsyncResult);

            promise = promiseSource.getPromise();
        } else {
            // The underlying promise is not interrupted; cancellation is only checked
            // once it has completed.
            promise = promise.continueOnUiWithAsyncResult(ar -> {
                final T result = ar.get();

                // The token must be non-null on this path. A failure of the original is reported
                // ahead of cancellation, since ar.get() throws first; cancellation only replaces a
                // successful result.
                token.throwIfCancellationRequested();

                return result;
            });
        }

        return promise;
    }

    @Override
    public Promise<T> catchAsyncOnUi(Func1<AsyncException, Promise<T>, RuntimeException> exceptionHandler) {
        return continueAsyncOnUiWithAsyncResult(ar -> {
            try {
                // A success is rewrapped unchanged; only an AsyncException raised by ar.get()
                // reaches the handler, whose promise becomes the result.
                return Async.PromiseFromResult(ar.get());
            } catch (AsyncException e) {
                return exceptionHandler.invoke(e);
            }
        });
    }

    @Override
    public Promise<T> catchOnUi(Func1<AsyncException, T, ? extends Exception> exceptionHandler) {
        // An exception thrown by the handler becomes a failed promise instead of escaping the
        // callback.
        return catchAsyncOnUi(e -> {
            try {
                return Async.PromiseFromResult(exceptionHandler.invoke(e));
            } catch (Exception ex) {
                return Async.PromiseFromException(ex);
            }
        });
    }

    @Override
    public void conclude() {
        // Ends a chain: a failure is rethrown as an unchecked RuntimeException from inside the
        // register callback, so it surfaces wherever that callback runs.
        register(r -> {
            try {
                r.get();
            } catch (AsyncException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public <TNext> Promise<TNext> continueAsyncOnUi(Func1<? super T, Promise<TNext>, ? extends Exception> task) {
        // Two separate try blocks: when the antecedent failed, the task is never invoked, and an
        // exception thrown by the task itself also becomes a failed promise.
        return continueAsyncOnUiWithAsyncResult(ar -> {
            final T t;
            try {
                t = ar.get();
            } catch (Exception e) {
                return Async.PromiseFromException(e);
            }

            try {
                return task.invoke(t);
            } catch (Exception e) {
                return Async.PromiseFromException(e);
            }
        });
    }

    @Override
    public <TNext> Promise<TNext> continueAsyncOnUiWithAsyncResult(Func1<AsyncResult<? extends T>, Promise<TNext>, ? extends Exception> task) {
        // This is the core continuation; most other continuations here reach it through one of the
        // wrapper methods.
        final PromiseSource<TNext> nextPromiseSource = new PromiseSource<>();

        // Registers a callback with this promise that delegates results to the
        // next promise's PromiseSource.
        register(ar -> {
            final Promise<TNext> nextPromise;

            try {
                // An exception thrown synchronously by the task fails the next promise directly;
                // otherwise the outcome of the task's promise is forwarded once it completes.
                nextPromise = task.invoke(ar);
            } catch (Exception e) {
                nextPromiseSource.setException(e);
                return;
            }

            nextPromise.register(nextPromiseSource::setAsyncResult);
        });

        return nextPromiseSource.getPromise();
    }

    @Override
    public <TNext> Promise<TNext> continueOnUi(Func1<? super T, TNext, ? extends Exception> task) {
        return continueOnUiWithAsyncResult((ar) -> {
            // On failure ar.get() throws, and continueOnUiWithAsyncResult turns that into a failed
            // promise.
            return task.invoke(ar.get());
        });
    }

    @Override
    public <TNext> Promise<TNext> continueOnUiWithAsyncResult(Func1<AsyncResult<? extends T>, TNext, ? extends Exception> task) {
        return continueAsyncOnUiWithAsyncResult(ar -> {
            final TNext nextResult;
            try {
                nextResult = task.invoke(ar);
            } catch (Exception e) {
                return Async.PromiseFromException(e);
            }
            return Async.PromiseFromResult(nextResult);
        });
    }

    @Override
    public Promise<T> finallyAsyncOnUi(Func<Promise<Void>, ? extends Exception> task) {
        // The task runs whatever the outcome, and its promise is awaited before the original
        // outcome ar is reproduced. If the task's promise fails, continueAsyncOnUi skips the
        // lambda, so the task's failure replaces the original outcome.
        return continueAsyncOnUiWithAsyncResult(ar -> task.invoke()
                .continueAsyncOnUi(x -> Async.PromiseFromAsyncResult(ar)));
    }

    @Override
    public Promise<T> finallyOnUi(Action<? extends Exception> task) {
        // If the task throws, its exception replaces the original outcome, even a successful one.
        PromiseSource<T> promiseSrc = new PromiseSource<>();
        register(ar -> {
            try {
                task.invoke();
            } catch (Exception e) {
                promiseSrc.setException(e);
                return;
            }

            promiseSrc.setAsyncResult(ar);
        });
        return promiseSrc.getPromise();
    }
}
