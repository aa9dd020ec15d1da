/*
 * Immutable entity that pairs a raw key reference, held as given, with an integer target index.
 */
package net.dalsalix.mc.tlcp.model;

/**
 * Names the key and the push record that authorise a command.
 */
public class AuthRef extends Entity {

    private final byte[] keyRef;
    private final int trgKeyIdx;

    public AuthRef(byte[] keyRef, int trgKeyIdx) {
        this.keyRef = keyRef;
        this.trgKeyIdx = trgKeyIdx;
    }

    public byte[] getKeyRef() {
        return keyRef;
    }

    public int getTrgKeyIdx() {
        return trgKeyIdx;
    }
}
