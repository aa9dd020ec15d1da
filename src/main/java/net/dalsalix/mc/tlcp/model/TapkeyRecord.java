/*
 * Holds one record's type, optional back-reference and raw payload, and does no encoding or
 * checking of them.
 */
package net.dalsalix.mc.tlcp.model;

/**
 * One record of a lock message; a record without a type holds an already encoded record.
 */
public class TapkeyRecord {

    private final RecordType recordType;
    private final Integer relatesToRecordNo;
    private final byte[] payload;

    public TapkeyRecord(RecordType recordType, byte[] payload) {
        // The two-argument constructor always leaves relatesToRecordNo null.
        this(recordType, null, payload);
    }

    public TapkeyRecord(RecordType recordType, Integer relatesToRecordNo, byte[] payload) {
        this.recordType = recordType;
        this.relatesToRecordNo = relatesToRecordNo;
        // The payload is stored as passed, without copying.
        this.payload = payload;
    }

    public RecordType getRecordType() {
        return recordType;
    }

    public Integer getRelatesToRecordNo() {
        return relatesToRecordNo;
    }

    public byte[] getPayload() {
        return payload;
    }
}
