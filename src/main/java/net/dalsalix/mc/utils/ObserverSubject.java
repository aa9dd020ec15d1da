/*
 * Keeps a list of observers and calls each one with a value, snapshotting the list so
 * registrations and removals during a call don't disturb it.
 */
package net.dalsalix.mc.utils;

import com.zallevo.mobile.utils.Action1;
import com.zallevo.mobile.utils.Observable;

import java.util.ArrayList;
import java.util.List;

/**
 * Notifies its observers of a value, synchronously and in registration order. Observers may
 * unregister while being notified.
 */
public class ObserverSubject<T> {
    private final List<Action1<T, ? extends RuntimeException>> observers = new ArrayList<>();

    private final Observable<T> observable = observer -> {
        if (observer == null) {
            throw new IllegalArgumentException();
        }

        synchronized (observers) {
            observers.add(observer);
        }

        return () -> {
            synchronized (observers) {
                // Removes one occurrence; an observer registered twice is called twice per value
                // until both registrations end.
                observers.remove(observer);
            }
        };
    };

    public Observable<T> getObservable() {
        return observable;
    }

    public void invoke(T value) {
        List<Action1<T, ? extends RuntimeException>> current;
        synchronized (observers) {
            current = new ArrayList<>(observers);
        }

        // Observers added during this loop wait for the next value; an exception from one observer
        // skips the rest.
        for (Action1<T, ? extends RuntimeException> observer : current) {
            observer.invoke(value);
        }
    }
}
