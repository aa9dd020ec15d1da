/*
 * An immutable record of one NFC operation. The sequence number orders events, and the start is
 * kept both as a Date and as milliseconds. The outcome is an error text and a flag, and the
 * request, response and NDEF bytes are stored as given. The constructor stores the byte arrays by
 * reference and the getters return those same arrays. A caller that changes them changes the event
 * as well.
 */
package net.dalsalix.mc.model;

import java.util.Date;

/**
 * One logged NFC operation: its start, duration, outcome and the bytes it carried.
 */
public class NdefEvent {
    private final int sequenceNo;
    private final Date start;
    /**
     * The start again, in milliseconds as a double; nothing checks that it agrees with the Date.
     */
    private final double startMs;
    /**
     * A float, so a duration keeps fractions of a millisecond.
     */
    private final float durationMs;
    private final boolean success;
    private final byte[] isoRequest;
    private final byte[] isoResponse;
    private final byte[] ndefMessage;
    private final String operation;
    private final String error;
    private final String description;

    /**
     * All arguments are stored exactly as given, without checks; nulls are accepted.
     */
    public NdefEvent(int sequenceNo, Date start, double startMs, float durationMs, boolean success,
                     byte[] isoRequest, byte[] isoResponse, byte[] ndefMessage,
                     String operation, String error, String description) {
        this.sequenceNo = sequenceNo;
        this.start = start;
        this.startMs = startMs;
        this.durationMs = durationMs;
        this.success = success;
        this.isoRequest = isoRequest;
        this.isoResponse = isoResponse;
        this.ndefMessage = ndefMessage;
        this.operation = operation;
        this.error = error;
        this.description = description;
    }

    public int getSequenceNo() {
        return sequenceNo;
    }

    public Date getStart() {
        return start;
    }

    public double getStartMs() {
        return startMs;
    }

    public float getDurationMs() {
        return durationMs;
    }

    public boolean isSuccess() {
        return success;
    }

    public byte[] getIsoRequest() {
        return isoRequest;
    }

    public byte[] getIsoResponse() {
        return isoResponse;
    }

    public byte[] getNdefMessage() {
        return ndefMessage;
    }

    public String getOperation() {
        return operation;
    }

    public String getError() {
        return error;
    }

    public String getDescription() {
        return description;
    }
}
