/*
 * Immutable entity holding the nonce bytes as given.
 */
package net.dalsalix.mc.tlcp.model;

/**
 * The lock's session nonce, which binds the next command to this session.
 */
public class Nonce extends Entity {

    private final byte[] nonce;

    public Nonce(byte[] nonce) {
        this.nonce = nonce;
    }

    public byte[] getNonce() {
        return nonce;
    }
}
