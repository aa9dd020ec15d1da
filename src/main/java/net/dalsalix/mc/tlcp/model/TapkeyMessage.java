/*
 * Wraps the ordered records of one lock message; the list is kept as passed, so callers share it.
 */
package net.dalsalix.mc.tlcp.model;

import java.util.List;

/**
 * A lock message: a list of records.
 */
public class TapkeyMessage extends Entity {

    private final List<TapkeyRecord> records;

    public TapkeyMessage(List<TapkeyRecord> records) {
        this.records = records;
    }

    public List<TapkeyRecord> getRecords() {
        return records;
    }
}
