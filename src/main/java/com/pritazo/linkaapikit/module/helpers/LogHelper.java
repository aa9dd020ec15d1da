/*
 * Thin wrappers over android.util.Log at error, info and debug level, so the kit's logging goes
 * through one place.
 */
package com.pritazo.linkaapikit.module.helpers;

import android.util.Log;

public class LogHelper {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
