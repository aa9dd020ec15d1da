/*
 * Builds logical stack traces across asynchronous hops. It chains Throwables captured where work
 * is scheduled with a per-thread linked stack of override frames. capture records the calling
 * stack together with the frame currently active on the thread. overrideAsyncStack pushes a frame
 * while resumed work runs, and restore pops back to the frame that overrideAsyncStack returned.
 * getStackTrace walks the chain, keeping from each capture point only the frames not shared with
 * the point where its parent trace was resumed. While ENABLED is false, capture and
 * overrideAsyncStack return null and restore does nothing.
 */
package net.dalsalix.mc.concurrent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dalsalix.mc.utils.Log;

public class AsyncStackTrace {
    /**
     * Global switch, off until enableAsyncStackTrace is called; nothing here turns it off again.
     */
    private static boolean ENABLED;

    private static final String LOG_TAG = "AsyncStackTrace";

    /**
     * Holds the synchronous stack at capture time; capturePointIgnoreFrames top frames of it are
     * dropped when printing.
     */
    private final Throwable capturePoint;
    private final int capturePointIgnoreFrames;
    /**
     * Frame active on the capturing thread at capture time, or null when no trace was being
     * resumed.
     */
    private final AsyncStackTraceFrame parent;

    private AsyncStackTrace(Throwable capturePoint, int capturePointIgnoreFrames, AsyncStackTraceFrame parent) {
        this.capturePoint = capturePoint;
        this.capturePointIgnoreFrames = capturePointIgnoreFrames;
        this.parent = parent;
    }

    private static AsyncStackTrace fromThrowable(Throwable e, int ignoreFrames) {
        return new AsyncStackTrace(e, ignoreFrames, currentAsyncStackTraces.get());
    }

    static {
        currentAsyncStackTraces = new ThreadLocal<>();
    }

    /**
     * Node of the per-thread stack: the trace being resumed, the stack at the moment of
     * resumption, and the frame beneath it.
     */
    public static class AsyncStackTraceFrame {
        private final Throwable overridePoint;
        private final AsyncStackTrace asyncStackTraceToContinue;
        private final AsyncStackTraceFrame previous;

        private AsyncStackTraceFrame(AsyncStackTrace asyncStackTraceToContinue, Throwable overridePoint, AsyncStackTraceFrame previous) {
            this.asyncStackTraceToContinue = asyncStackTraceToContinue;
            this.overridePoint = overridePoint;
            this.previous = previous;
        }
    }

    private static ThreadLocal<AsyncStackTraceFrame> currentAsyncStackTraces;

    public static AsyncStackTrace capture(int ignoreFrames) {
        if (!ENABLED) return null;
        // The extra one drops capture's own frame: capture(0) starts the trace at the caller,
        // capture(1) starts it at the caller's caller.
        return AsyncStackTrace.fromThrowable(new Throwable(), ignoreFrames + 1);
    }

    public static void enableAsyncStackTrace() {
        ENABLED = true;
    }

    public static AsyncStackTraceFrame overrideAsyncStack(AsyncStackTrace asyncStackTrace) {
        if (!ENABLED) return null;
        Throwable overridePoint = new Throwable();

        final AsyncStackTraceFrame prevFrame = currentAsyncStackTraces.get();
        currentAsyncStackTraces.set(new AsyncStackTraceFrame(asyncStackTrace, overridePoint, prevFrame));
        // The returned previous frame must be passed to restore on the same thread once the
        // resumed work ends.
        return prevFrame;
    }

    public static void restore(AsyncStackTraceFrame prev) {
        if (!ENABLED) return;

        AsyncStackTraceFrame current = currentAsyncStackTraces.get();
        if (current == null) {
            Log.e(LOG_TAG, "Tried to restore async stack on wrong thread where no stack was saved.");
            return;
        }

        // The expected case is that the top frame sits directly above prev. Otherwise the walk
        // goes down until it finds the frame above prev, flags frames that were never restored,
        // and still pops them all by setting prev. If prev is not found on this thread, nothing
        // changes.
        boolean foundFrame = true;

        while (current != null) {
            if (current.previous == prev) {
                break;
            }

            foundFrame = false;
            current = current.previous;
        }

        if (current == null) {
            Log.e(LOG_TAG, "Tried to restore async stack on wrong thread.");
            return;
        }

        if (!foundFrame) {
            Log.e(LOG_TAG, "Missed restoring async stack frame.");
        }

        currentAsyncStackTraces.set(prev);
    }

    public StackTraceElement[] getCapturePointSyncStackTrace() {
        return this.capturePoint.getStackTrace();
    }

    public List<List<StackTraceElement>> getStackTrace() {
        List<List<StackTraceElement>> ret = new ArrayList<>();

        AsyncStackTrace cur = this;
        while (cur != null) {
            List<StackTraceElement> stackFrame;

            if (cur.parent == null) {
                final StackTraceElement[] stacktraceSync = cur.capturePoint.getStackTrace();
                // For a parentless trace the whole stack after the ignored frames is kept; if more
                // frames are ignored than exist, this part is omitted.
                if (cur.capturePointIgnoreFrames <= stacktraceSync.length) {
                    stackFrame = Arrays.asList(stacktraceSync).subList(cur.capturePointIgnoreFrames, stacktraceSync.length);
                    ret.add(stackFrame);
                }
            } else {
                // With a parent, only the frames added since the parent trace was resumed are
                // kept, i.e. those not shared with the override point's stack.
                stackFrame = AsyncStackUtils.getStackDiff(
                        cur.capturePoint.getStackTrace(),
                        cur.parent.overridePoint.getStackTrace(),
                        cur.capturePointIgnoreFrames);
                ret.add(stackFrame);
            }

            // Moves on to the trace that was being resumed; the chain ends at a trace captured
            // with no active frame.
            cur = (cur.parent == null) ? null : cur.parent.asyncStackTraceToContinue;
        }

        return ret;
    }

    public void printStackTrace(PrintWriter pw) {
        boolean first = true;
        for (List<StackTraceElement> stackFrame : this.getStackTrace()) {
            if (stackFrame == null) continue;
            // Library frames at both ends are trimmed, and the parts are separated by a "<~>"
            // line.
            stackFrame = AsyncStackUtils.trimAsyncFrames(stackFrame);

            if (first) {
                first = false;
            } else {
                pw.println("  <~>");
            }

            for (StackTraceElement elem : stackFrame) {
                if (elem == null) continue;
                pw.println("  at " + elem.toString());
            }
        }
    }

    @Override
    public String toString() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
