/*
 * Listens for system time and time zone change broadcasts and clears the server clock's stored
 * server time, since its offset from the system clock no longer holds.
 */
package net.dalsalix.mc.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.dalsalix.mc.time.ServerClock;

/**
 * Makes the server clock forget the server's time when the system time or time zone changes, as
 * the offset to the system time no longer holds.
 */
public class TimeChangedBroadcastReceiver extends BroadcastReceiver {

    private final ServerClock serverClock;

    private TimeChangedBroadcastReceiver(ServerClock serverClock) {
        this.serverClock = serverClock;
    }

    /**
     * The constructor is private, so this is the only way in; each call registers another receiver
     * with the given context.
     */
    public static void register(Context context, ServerClock serverClock) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        context.registerReceiver(new TimeChangedBroadcastReceiver(serverClock), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        serverClock.setServerTime(null);
    }
}
