/*
 * Declares one operation: attaching a named string value to a trace.
 */
package net.dalsalix.mc.diagnostics;

/**
 * A trace of the diagnostics framework, created by {@link DiagnosticsHandler#createTrace}.
 */
public interface Trace {
    void putAttribute(String name, String value);
}
