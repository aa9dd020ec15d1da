package net.dalsalix.mc.time;

import java.util.Date;

import net.dalsalix.mc.model.ServerClockTime;

/**
 * Provides a reference clock, i.e. the time as communicated by the server.
 */
public class ServerClock
{

    /**
     * Difference: server time - client time
     * Null if no server time is known.
     */
    private Long offset;




    /**
     * Returns system time, server time and the reference time. Server time is null when no offset
     * is known, and the reference falls back to system time.
     */
    public ServerClockTime getTime()
    {
        Date systemTime = new Date(System.currentTimeMillis());

        Date serverTime = offset == null ? null : new Date(System.currentTimeMillis() + offset);

        Date reference = serverTime != null ? serverTime : systemTime;

        return new ServerClockTime(serverTime, systemTime, reference);
    }




    /**
     * Sets the current time as received from the server.
     *
     * @param time The new value of server time or null to discard state
     */
    public void setServerTime(Date time)
    {
        // Stores server minus client at this moment. For example, server 10000 ms and client 9000
        // ms gives an offset of 1000; null clears it.
        offset = (time == null) ?
            null :
            (time.getTime() - System.currentTimeMillis());
    }

}
