package net.dalsalix.mc.diagnostics;

/**
 * Each value equals its constant's name. Changing a value changes the event name that handlers
 * record.
 */
public interface DiagnosticsEvents
{
    /**
     * This event is thrown when the polling scheduler starts a new command from the task queue.
     */
    public static final String PollingSchedulerCommandStarted = "PollingSchedulerCommandStarted";

    /**
     * This event is thrown when a push notification is received.
     */
    public static final String PushNotificationReceived = "PushNotificationReceived";

    /**
     * This event is thrown when the push token changes.
     */
    public static final String PushNotificationTokenChanged = "PushNotificationTokenChanged";

    /**
     * This event is thrown when a push token update is performed.
     */
    public static final String PushNotificationTokenUpdated = "PushNotificationTokenUpdated";
}
