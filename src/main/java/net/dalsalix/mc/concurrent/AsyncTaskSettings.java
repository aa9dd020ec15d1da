/*
 * Holds per-thread task settings with one nullable option. getCurrent falls back to
 * DEFAULT_SETTINGS, with stack traces enabled, when the thread has none set. withValues merges a
 * delta in which non-null values win. The Builder leaves the option null unless it is set, so
 * built settings can serve as partial deltas.
 */
package net.dalsalix.mc.concurrent;

public class AsyncTaskSettings {
    /**
     * A null value means "unspecified", which withValues uses to keep the base value.
     */
    private final Boolean asyncStackTraceEnabled;

    private static final AsyncTaskSettings DEFAULT_SETTINGS = new AsyncTaskSettings(true);
    private static ThreadLocal<AsyncTaskSettings> currentSettings;

    public AsyncTaskSettings(Boolean asyncStackTraceEnabled) {
        this.asyncStackTraceEnabled = asyncStackTraceEnabled;
    }

    public static AsyncTaskSettings getCurrent() {
        AsyncTaskSettings current = currentSettings.get();
        if (current == null) return DEFAULT_SETTINGS;
        return current;
    }

    public static void setCurrent(AsyncTaskSettings settings) {
        // Passing null makes getCurrent fall back to the defaults on this thread.
        currentSettings.set(settings);
    }

    static {
        currentSettings = new ThreadLocal<>();
    }

    public static class Builder {
        private Boolean asyncStackTraceEnabled;

        public AsyncTaskSettings build() {
            return new AsyncTaskSettings(asyncStackTraceEnabled);
        }

        public Builder setAsyncStackTraceEnabled(boolean value) {
            this.asyncStackTraceEnabled = value;
            return this;
        }
    }

    public Boolean getAsyncStackTraceEnabled() {
        return asyncStackTraceEnabled;
    }

    /**
     * Example: a base of true merged with an unset delta (null) stays true, while a delta of false
     * yields false. The delta itself must be non-null.
     */
    public AsyncTaskSettings withValues(AsyncTaskSettings delta) {
        return new AsyncTaskSettings(
                delta.getAsyncStackTraceEnabled() != null ? delta.getAsyncStackTraceEnabled() : this.getAsyncStackTraceEnabled()
        );
    }
}
