/*
 * An immutable record with no getters, holding the mobile id, timestamp, record type and payload.
 * Its fields are reachable only reflectively, as when it is serialised for sending.
 */
package net.dalsalix.mc.model;

import java.util.Date;

/**
 * A pass-through record of a lock, sent on to the server.
 */
public class TtcpPackage {

    private final String mobileId;
    private final Date timestamp;
    private final String recordType;
    private final byte[] payload;

    public TtcpPackage(String mobileId, Date timestamp, String recordType, byte[] payload) {
        this.mobileId = mobileId;
        this.timestamp = timestamp;
        this.recordType = recordType;
        this.payload = payload;
    }
}
