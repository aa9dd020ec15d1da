/*
 * Overriding close drops AutoCloseable's checked exception, so try-with-resources needs no catch.
 */
package com.zallevo.mobile.utils;

/**
 * Returned when an observer is added; closing it removes the observer.
 */
public interface ObserverRegistration extends AutoCloseable {
    @Override
    void close();
}
