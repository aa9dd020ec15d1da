/*
 * Narrowing close to throw no checked exception lets try-with-resources use it without catching
 * Exception.
 */
package com.zallevo.mobile.concurrent;

/**
 * Returned by {@link CancellationToken#register}; closing it unregisters the callback.
 */
public interface CancellationTokenRegistration extends AutoCloseable {
    @Override
    void close();
}
