package com.zallevo.mobile.utils;

/**
 * A source of events that observers can subscribe to.
 */
public interface Observable<T> {
    /**
     * @return a registration; closing it removes the observer.
     */
    ObserverRegistration addObserver(Action1<T, ? extends RuntimeException> observer);
}
