/*
 * A started service that runs one notification poll per start command. It takes the factory from
 * PollingServices, logs a diagnostics event when a handler exists, and stops itself for that start
 * id whether the poll succeeds or fails.
 */
package net.dalsalix.mc.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zallevo.mobile.TapkeyServiceFactory;
import com.zallevo.mobile.concurrent.CancellationTokens;

import net.dalsalix.mc.diagnostics.DiagnosticsEvents;
import net.dalsalix.mc.utils.Log;

/**
 * Polls the server's notifications each time PollingScheduler's alarm starts it, then stops.
 */
public class PollingSchedulerService extends Service {

    private static final String TAG = PollingSchedulerService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TapkeyServiceFactory factory = PollingServices.getServiceFactory();
        if (factory == null) {
            Log.w(TAG, "No service factory built; nothing to poll.");
            // stopSelf with this start id stops the service only if no later start has arrived.
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        if (factory.getDiagnosticsHandler() != null) {
            factory.getDiagnosticsHandler().logDiagnosticEvent(DiagnosticsEvents.PollingSchedulerCommandStarted);
        }

        factory.getNotificationManager().pollForNotificationsAsync(CancellationTokens.None)
                .catchOnUi(e -> {
                    Log.w(TAG, "Polling notifications failed.", e);
                    return null;
                })
                .finallyOnUi(() -> stopSelf(startId))
                .conclude();
        // Not sticky: a process killed mid-poll does not bring this service back.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
