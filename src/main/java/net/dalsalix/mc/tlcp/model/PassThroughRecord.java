package net.dalsalix.mc.tlcp.model;

/**
 * A record that the lock sends for the server and the mobile passes on.
 */
public class PassThroughRecord {

    private final RecordType recordType;
    private final byte[] payload;

    public PassThroughRecord(RecordType recordType, byte[] payload) {
        this.recordType = recordType;
        this.payload = payload;
    }

    public RecordType getRecordType() {
        return recordType;
    }

    public byte[] getPayload() {
        return payload;
    }
}
