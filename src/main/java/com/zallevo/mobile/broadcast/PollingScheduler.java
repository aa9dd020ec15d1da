/*
 * Schedules periodic polling. On Lollipop and later the job service does the scheduling; on older
 * versions an inexact repeating alarm broadcasts back to this receiver, which starts
 * PollingSchedulerService. flexIntervalMs is used only on the job path.
 */
package com.zallevo.mobile.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Closeable;

import net.dalsalix.mc.service.NotificationPollingJobService;
import net.dalsalix.mc.service.PollingSchedulerService;

public class PollingScheduler extends BroadcastReceiver
{
	/**
	 * Suggested time point interval for incremental polling calls.
	 */
	public static final int DEFAULT_INTERVAL = 8 * 60 * 60 * 1000; // 8 hours.

	/**
	 * Schedules regular polling, using a job on Lollipop and above and a repeating alarm otherwise.
	 */
	public static Closeable register(Context context, int flexIntervalMs, int intervalMs)
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			return NotificationPollingJobService.scheduleNotificationPulling(context, flexIntervalMs, intervalMs);
		}
		else
		{
			return scheduleRepeating(context, intervalMs);
		}
	}

	private static Closeable scheduleRepeating(Context context, int intervalMs)
	{
		Intent intent = new Intent(context, PollingScheduler.class);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
		// a new alarm replaces the previous one.
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// A trigger time of 0 on the elapsed-realtime clock is already past, so the first
		// broadcast is due at once; this non-wakeup type does not wake a sleeping device.
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, intervalMs, pendingIntent);

		return () -> alarmManager.cancel(pendingIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// This method is called on the main thread.

		Intent schedulerIntent = new Intent(context, PollingSchedulerService.class);
		// The work runs in the service rather than in onReceive, which runs on the main thread.
		context.startService(schedulerIntent);
	}
}
