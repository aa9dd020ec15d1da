/*
 * Forwards log calls to android.util.Log. When a throwable is attached, it uses the level-specific
 * method so the stack trace is logged. Otherwise it falls back to the generic println.
 */
package net.dalsalix.mc.utils;

import com.zallevo.mobile.utils.Logger;

public class AndroidLogger implements Logger {
    @Override
    public void println(int priority, String tag, String msg, Throwable tr) {
        if (tr == null) {
            android.util.Log.println(priority, tag, msg);
            return;
        }

        switch (priority) {
            case android.util.Log.VERBOSE:
                android.util.Log.v(tag, msg, tr);
                break;
            case android.util.Log.DEBUG:
                android.util.Log.d(tag, msg, tr);
                break;
            case android.util.Log.INFO:
                android.util.Log.i(tag, msg, tr);
                break;
            case android.util.Log.WARN:
                android.util.Log.w(tag, msg, tr);
                break;
            // Any other priority, including ERROR and ASSERT, is logged at error level.
            default:
                android.util.Log.e(tag, msg, tr);
        }
    }
}
