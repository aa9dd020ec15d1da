/*
 * Static logging facade that forwards tagged messages, with a priority, to one replaceable Logger,
 * by default an AndroidLogger. Every level method goes through println, which drops messages while
 * no logger is set.
 */
package net.dalsalix.mc.utils;

import com.zallevo.mobile.utils.Logger;

public class Log {
    /**
     * These priority values match android.util.Log's levels.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;

    /**
     * Replaced through setLogger; setting it to null turns logging off.
     */
    private static Logger _logger = new AndroidLogger();

    private Log() {
    }

    public static void d(String tag, String msg) {
        println(Log.DEBUG, tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        println(Log.DEBUG, tag, msg, tr);
    }


    public static void e(String tag, String msg) {
        println(Log.ERROR, tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        println(Log.ERROR, tag, msg, tr);
    }


    public static Logger getLogger() {
        return _logger;
    }


    public static void i(String tag, String msg) {
        println(Log.INFO, tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        println(Log.INFO, tag, msg, tr);
    }

    private static void println(int priority, String tag, String msg) {
        println(priority, tag, msg, null);
    }

    private static void println(int priority, String tag, String msg, Throwable tr) {
        // Reads the field once, so a concurrent setLogger(null) between the null check and the
        // call cannot cause a NullPointerException.
        Logger logger = _logger;
        if (logger == null)
            return;

        logger.println(priority, tag, msg, tr);
    }

    public static void setLogger(Logger logger) {
        _logger = logger;
    }


    public static void v(String tag, String msg) {
        println(Log.VERBOSE, tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        println(Log.VERBOSE, tag, msg, tr);
    }


    public static void w(String tag, String msg) {
        println(Log.WARN, tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        println(Log.WARN, tag, msg, tr);
    }
}
