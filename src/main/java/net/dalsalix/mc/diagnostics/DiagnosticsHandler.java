package net.dalsalix.mc.diagnostics;

import java.util.Map;

/**
 * A Diagnostics Handler wraps a Diagnostics Framework in order to log
 * errors and events.
 */
public interface DiagnosticsHandler
{
    /**
     * Logs an error to the diagnostics framework.
     */
    String logError(String errorName, Map<String,Object> attributes);

    /**
     * Logs an event to the diagnostics framework.
     */
    String logEvent(String eventName, Map<String,Object> attributes);

    /**
     * Logs a handled exception to the diagnostics framework.
     */
    String logHandledException(Throwable throwable);

    /**
     * Logs a diagnostic event.
     * The event may not be logged depending on the logger implementation.
     */
    void logDiagnosticEvent(String eventName);

    /**
     * Logs a diagnostic event with an associated string.
     * The event may not be logged depending on the logger implementation.
     */
    void logDiagnosticEvent(String eventName, String params);

    /**
     * Creates a trace with the given name.
     */
    Trace createTrace(String traceName);
}
