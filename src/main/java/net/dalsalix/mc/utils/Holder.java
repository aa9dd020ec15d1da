/*
 * Wraps one mutable public value, null by default, that lambdas can change.
 */
package net.dalsalix.mc.utils;

/**
 * A mutable reference, e.g. for values that lambdas change.
 */
public class Holder<T> {
    public T value;

    public Holder() {
    }

    public Holder(T value) {
        this.value = value;
    }
}
