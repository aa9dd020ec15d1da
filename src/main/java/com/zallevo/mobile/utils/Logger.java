/*
 * One call per log line: priority, tag, message and a throwable.
 */
package com.zallevo.mobile.utils;

/**
 * Receives the library's log output; priorities are those of android.util.Log.
 */
public interface Logger {
    void println(int priority, String tag, String msg, Throwable tr);
}
