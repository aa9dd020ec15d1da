package net.dalsalix.mc.tlcp.codec;

import net.dalsalix.mc.tlcp.model.Entity;

/**
 * A generic container for symmetrically encoded values.
 */
public class Container extends Entity {
    /**
     * Flag indicating if the container's content has been signed.
     */

    private boolean signed;

    /**
     * Flag indicating if the container's payload is encrypted.
     */
    private boolean encrypted;

    /**
     * Gets the ID of the symmetric key to use for decoding the container.
     */

    private byte[] keyRef;

    /**
     * Gets the container's payload.
     */

    private byte[] payload;

    /**
     * Gets the explicit IV to use for decryption.
     */

    private byte[] iv;

    /**
     * Creates a new container.
     * @param signed Flag indicating if the container should be signed.
     * @param encrypted Flag indicating if the payload in the container should be encrypted.
     * @param keyRef The ID of the symmetric key to use for decoding the container.
     * @param payload The container's payload.
     * @param iv The explicit IV to use for decryption.
     */
    public Container(boolean signed, boolean encrypted, byte[] keyRef, byte[] payload, byte[] iv) {
        // Arrays are kept by reference, so changing them later changes what is written or signed.
        this.signed = signed;
        this.encrypted = encrypted;
        this.keyRef = keyRef;
        this.payload = payload;
        this.iv = iv;
    }



    public boolean getSigned() {

        return this.signed;
    }

    public boolean getEncrypted() {

        return this.encrypted;
    }

    /**
     * On encode this is looked up in the certificate store. On decode it holds the raw key block
     * read from the wire.
     */
    public byte[] getKeyRef() {

        return this.keyRef;
    }

    public byte[] getPayload() {

        return this.payload;
    }

    /**
     * Null means no explicit IV. When set, writeContainer adds flag 0x10 and either writes it or
     * signs it depending on the codec version.
     */
    public byte[] getIv() {

        return this.iv;
    }
}
