package net.dalsalix.mc.utils;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Subject that notifies its asynchronous observers of a value.
 *
 * Observers are invoked one after another in registration order. As soon as
 * one observer resolves to {@code true}, no further observers are notified and
 * the returned promise resolves to {@code true}; otherwise it resolves to
 * {@code false}.
 *
 * @param <T> value being sent to observers.
 */
public class AsyncObserverSubject<T> {
    private final Set<Func1<T, Promise<Boolean>, ? extends RuntimeException>> observers =
            new LinkedHashSet<>();

    public AsyncObservable<T> getObservable() {
        return observable;
    }

    public Promise<Boolean> invoke(T v) {
        // The holder lets the continuation record a true result, because a captured local cannot
        // be reassigned from the lambda.
        Holder<Boolean> hasValuedResult = new Holder<>(false);

        return Async.foreachAsync(observers, observer -> {
            return observer.invoke(v).continueOnUi(observerResult -> {
                // A true result breaks the loop, so observers registered later are not called for
                // this value.
                if (observerResult) {
                    hasValuedResult.value = true;
                    return LoopResult.Break;
                }

                return LoopResult.Continue;
            });
        }).continueOnUi(ignored -> hasValuedResult.value);
    }

    private final AsyncObservable<T> observable = new AsyncObservable<T>() {
        @Override
        public ObserverRegistration addObserver(
                Func1<T, Promise<Boolean>, ? extends RuntimeException> func) {
            // A null observer is rejected here rather than failing later inside invoke.
            if (func == null) {
                throw new IllegalArgumentException();
            }

            // The LinkedHashSet keeps registration order and ignores a second add of the same
            // function, so one removal fully unregisters it.
            observers.add(func);

            return ()-> {
                observers.remove(func);
            };
        }
    };
}
