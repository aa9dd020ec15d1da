/*
 * Lets callers register observers that answer each value with a Promise of Boolean instead of
 * returning at once.
 */
package net.dalsalix.mc.utils;

import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.ObserverRegistration;

/**
 * An observable whose observers answer asynchronously; see {@link AsyncObserverSubject}.
 */
public interface AsyncObservable<T> {
    ObserverRegistration addObserver(Func1<T, Promise<Boolean>, ? extends RuntimeException> observer);
}
