/*
 * Keeps the record type next to the undecoded payload so both can be forwarded together; the bytes
 * are held as given.
 */
package net.dalsalix.mc.tlcp.model;

/**
 * A record that the phone cannot read and hands on to the server as it is.
 */
public class PassThroughRecord extends Entity {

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
