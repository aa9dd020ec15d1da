/*
 * Converts between lock time, counted from 2000-01-01 UTC, and Java dates by shifting by a fixed
 * offset.
 */
package net.dalsalix.mc.tlcp.model;

import java.util.Date;

/**
 * A lock's time: milliseconds since 2000-01-01T00:00:00Z.
 */
public class TkDateTime {

    private static final long EPOCH_2000_MS = 946684800000L;

    private final long millisSince2000;

    public TkDateTime(long millisSince2000) {
        this.millisSince2000 = millisSince2000;
    }

    public long getMillisSince2000() {
        return millisSince2000;
    }

    public Date toDate() {
        // Example: millisSince2000 0 gives a Date of 946684800000 ms, midnight 2000-01-01 UTC;
        // negative values give earlier dates.
        return new Date(millisSince2000 + EPOCH_2000_MS);
    }

    public static TkDateTime fromDate(Date date) {
        return new TkDateTime(date.getTime() - EPOCH_2000_MS);
    }
}
