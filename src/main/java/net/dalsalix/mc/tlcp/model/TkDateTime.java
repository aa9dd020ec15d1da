package net.dalsalix.mc.tlcp.model;

/**
 * A lock's time: milliseconds since 2000-01-01 UTC.
 */
public class TkDateTime {

    private final long millisSince2000;

    public TkDateTime(long millisSince2000) {
        this.millisSince2000 = millisSince2000;
    }

    public long getMillisSince2000() {
        return millisSince2000;
    }
}
