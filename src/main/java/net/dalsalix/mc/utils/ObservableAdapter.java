/*
 * Wraps a source observable so each registered observer receives converted values and skips those
 * the converter rejects.
 */
package net.dalsalix.mc.utils;

import com.zallevo.mobile.utils.Action1;
import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.ObserverRegistration;

/**
 * Converts the events of an observable; an event converted to a null holder is dropped.
 */
public class ObservableAdapter<TIn, TOut> implements Observable<TOut> {
    private final Observable<TIn> source;
    private final Func1<TIn, Holder<TOut>, ? extends RuntimeException> converter;

    public ObservableAdapter(Observable<TIn> source, Func1<TIn, Holder<TOut>, ? extends RuntimeException> converter) {
        this.source = source;
        this.converter = converter;
    }

    @Override
    public ObserverRegistration addObserver(Action1<TOut, ? extends RuntimeException> observer) {
        // The returned registration is the source's, so ending it removes this wrapper.
        return source.addObserver(value -> {
            Holder<TOut> converted = converter.invoke(value);
            // A null holder drops the event, but a holder with a null value still delivers null.
            if (converted != null) {
                observer.invoke(converted.value);
            }
        });
    }
}
