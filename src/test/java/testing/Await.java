/*
 * result polls the promise about once a millisecond and each time idles the main Looper for the
 * wall-clock time that has passed, so tasks posted with a delay run after about that much real
 * time. failure runs result and unwraps the AsyncException it throws.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.Promise;

import java.time.Duration;

/**
 * Waits in a test, on the main Looper, for a promise: it runs the Looper's tasks, keeping its
 * clock in step with real time, until the promise settles.
 */
public final class Await {

    private Await() {
    }

    public static <T> T result(Promise<T> promise) {
        long last = System.currentTimeMillis();
        // The deadline is 20,000 ms (20 s), so a promise that never settles fails the test with an
        // AssertionError instead of hanging it.
        long end = last + 20000;
        // getResult stays null until the promise settles. Afterwards get either returns the value
        // or throws the AsyncException that failure catches.
        while (promise.getResult() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("promise still pending");
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        return promise.getResult().get();
    }

    /**
     * The exception that failed the promise.
     */
    public static Exception failure(Promise<?> promise) {
        try {
            result(promise);
        } catch (AsyncException e) {
            return e.getSyncSrcException();
        }
        throw new AssertionError("promise succeeded");
    }
}
