/*
 * Runs notification polling as a periodic Android job. scheduleNotificationPulling registers the
 * job under a fixed id, and Android then calls onStartJob on a service instance it creates.
 * onStartJob takes the factory from PollingServices and starts an asynchronous poll, keeping its
 * token source so that onStopJob can cancel it. The job stays open until the poll's callback calls
 * jobFinished.
 */
package net.dalsalix.mc.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.zallevo.mobile.TapkeyServiceFactory;
import com.zallevo.mobile.concurrent.CancellationTokenSource;

import java.io.Closeable;

import net.dalsalix.mc.utils.Log;

/**
 * Polls the server's notifications when Android runs the job that
 * {@link #scheduleNotificationPulling} scheduled.
 */
public class NotificationPollingJobService extends JobService {

    private static final String TAG = NotificationPollingJobService.class.getSimpleName();
    /**
     * Fixed id: scheduling again replaces the existing job, and the returned Closeable cancels by
     * this same id.
     */
    private static final int JOB_ID = 0x7a5c;

    private CancellationTokenSource cancellationTokenSource;

    /**
     * Schedules the periodic job; closing the result cancels it.
     */
    public static Closeable scheduleNotificationPulling(Context context, int flexIntervalMs, int intervalMs) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // setPeriodic takes the interval first and the flex second, the reverse of this method's
        // parameter order.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, NotificationPollingJobService.class))
                .setPeriodic(intervalMs, flexIntervalMs)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        jobScheduler.schedule(job);
        return () -> jobScheduler.cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        TapkeyServiceFactory factory = PollingServices.getServiceFactory();
        if (factory == null) {
            Log.w(TAG, "No service factory built; nothing to poll.");
            // False tells Android the work is already done, with no reschedule.
            return false;
        }

        cancellationTokenSource = new CancellationTokenSource();
        factory.getNotificationManager().pollForNotificationsAsync(cancellationTokenSource.getToken())
                .register(result -> {
                    boolean failed = false;
                    try {
                        result.get();
                    } catch (RuntimeException e) {
                        Log.w(TAG, "Polling notifications failed.", e);
                        failed = true;
                    }
                    // The second argument asks Android to reschedule, so only a failed poll is
                    // retried.
                    jobFinished(params, failed);
                });
        // True keeps the job open until the callback calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (cancellationTokenSource != null) {
            cancellationTokenSource.requestCancellation();
        }
        // True asks Android to reschedule the job that was stopped.
        return true;
    }
}
