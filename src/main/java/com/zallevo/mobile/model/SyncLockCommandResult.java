/*
 * Wraps the server's result string for a relayed lock operation, passed through unchanged; no
 * parsing happens here.
 */
package com.zallevo.mobile.model;

/**
 * The outcome of an operation that the server ran on a lock through the relay.
 */
public class SyncLockCommandResult {
    private final String result;

    public SyncLockCommandResult(String result) {
        this.result = result;
    }

    /**
     * The result that the server reported, as it sent it.
     */
    public String getResult() {
        return result;
    }
}
