/*
 * An immutable pair of times: the server's, which may be null, and the best one, which the caller
 * chooses and passes in. This class computes neither time.
 */
package net.dalsalix.mc.model;

import java.util.Date;

/**
 * The time by the server's clock, if known, and the best time: the server's, else the system's.
 */
public class ServerClockTime {
    private final Date serverTime;
    private final Date bestTime;

    /**
     * @param bestTime the server time when known, else the system time; the same object.
     */
    public ServerClockTime(Date serverTime, Date systemTime, Date bestTime) {
        this.serverTime = serverTime;
        this.bestTime = bestTime;
    }

    /**
     * Null when no server time is known.
     */
    public Date getServerTime() {
        return serverTime;
    }

    public Date getBestTime() {
        return bestTime;
    }
}
