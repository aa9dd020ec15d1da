package com.zallevo.mobile.concurrent;

/**
 * Representation of an asynchronous result.
 * It may represent either a value or an exception.
 * To extract it, call the get() method.
 *
 * @param <T> Task result type.
 */
public interface AsyncResult<T>
{
    /**
     * Returns this TaskResult's result, or
     * an exception (either thrown by the task
     * or a cancellation exception).
     *
     * @return TaskResult's result.
     */
    T get();
}
