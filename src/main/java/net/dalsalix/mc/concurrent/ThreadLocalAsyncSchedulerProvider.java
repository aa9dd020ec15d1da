package net.dalsalix.mc.concurrent;

import com.zallevo.mobile.concurrent.AsyncScheduler;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import net.dalsalix.mc.utils.Log;

/**
 * Locates the {@link AsyncScheduler} currently associated with the executing thread.
 */
public class ThreadLocalAsyncSchedulerProvider
{
    private static final String TAG = ThreadLocalAsyncSchedulerProvider.class.getSimpleName();

    /**
     * Holds the wrapper scheduler whose runnable is running on this thread. It is null on threads
     * that are not running such a runnable.
     */
    private final ThreadLocal<AsyncScheduler> currentSchedulers;

    private AsyncSchedulerInterceptor schedulerInterceptor;

    public ThreadLocalAsyncSchedulerProvider()
    {
        currentSchedulers = new ThreadLocal<>();
    }

    /**
     * Returns the {@link AsyncScheduler} currently associated with the executing
     * thread, or null if no scheduler has been associated, i.e. the code is not running
     * inside a runnable posted through one of this provider's schedulers.
     */
    public AsyncScheduler current()
    {
        return currentSchedulers.get();
    }

    /**
     * Each call returns a new wrapper, so two schedulers over the same executor never count as
     * each other's context. The interceptor is read now; a later setSchedulerInterceptor does not
     * change schedulers that already exist.
     */
    public AsyncScheduler fromExecutor(final Executor executor)
    {
        AsyncScheduler innerScheduler = fromExecutorInternal(executor);

        if (schedulerInterceptor != null)
            innerScheduler = schedulerInterceptor.intercept(innerScheduler,
                    executor.toString());

        final AsyncScheduler finalInner = innerScheduler;

        // Return a wrapper that forwards calls to the executor.
        // currentSchedulers is set while each posted runnable runs to reflect the current
        // scheduler of the thread.
        return new AsyncScheduler()
        {
            @Override
            public boolean isInCurrentContext()
            {
                // True while a runnable posted through this scheduler is running on the current thread.
                return currentSchedulers.get() == this;
            }

            @Override
            public boolean post(Runnable runnable)
            {
                return finalInner.post(() -> {
                    // Save current scheduler so it can be restored to its current value
                    AsyncScheduler previousScheduler = currentSchedulers.get();
                    try {
                        currentSchedulers.set(this);
                        runnable.run();
                    } finally {
                        // Restore the previous value instead of clearing it, so that nested runs,
                        // e.g. on a direct executor, hand the outer scheduler back. Doing it in
                        // finally also means an exception from the runnable cannot leave the
                        // thread marked.
                        currentSchedulers.set(previousScheduler);
                    }
                });
            }

            @Override
            public boolean postDelayed(final Runnable runnable, final long delayMs)
            {
                return finalInner.postDelayed(() -> {
                    AsyncScheduler previousScheduler = currentSchedulers.get();
                    try {
                    currentSchedulers.set(this);
                    runnable.run();
                    } finally {
                        currentSchedulers.set(previousScheduler);
                    }
                }, delayMs);
            }
        };
    }



    /**
     * One static timer thread serves every scheduler of every provider. Its tasks only hand the
     * runnable on to the executor, so the work itself never runs on the timer thread.
     */
    private static final Timer timer = new Timer(ThreadLocalAsyncSchedulerProvider.class.getSimpleName());

    /**
     * Create an {@link AsyncScheduler} from the given Java {@link Executor}.
     */
    private static AsyncScheduler fromExecutorInternal(final Executor executor)
    {
        return new AsyncScheduler()
        {
            @Override
            public boolean isInCurrentContext()
            {
                // We don't support this functionality, and for a lack of better way to
                // communicate this, we'll throw.
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean post(Runnable runnable)
            {
                try
                {
                    executor.execute(runnable);
                    return true;
                }
                catch (RejectedExecutionException ex)
                {
                    // A rejection is logged and reported as false instead of being thrown to the
                    // caller.
                    Log.w(TAG, "Couldn't schedule operation.", ex);

                    return false;
                }
            }

            @Override
            public boolean postDelayed(final Runnable runnable, long delayMs)
            {
                // Delays of zero or less skip the timer, which would throw on a negative delay.
                if (delayMs <= 0) {
                    return post(runnable);
                }

                timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        // Post the runnable to the executor once the delay has elapsed.
                        post(runnable);
                    }
                }, delayMs);
                // True only means the task was queued on the timer. A later rejection by the
                // executor is just logged.
                return true;
            }
        };
    }

    public AsyncSchedulerInterceptor getSchedulerInterceptor()
    {
        return schedulerInterceptor;
    }

    public void setSchedulerInterceptor(AsyncSchedulerInterceptor schedulerInterceptor)
    {
        this.schedulerInterceptor = schedulerInterceptor;
    }
}
