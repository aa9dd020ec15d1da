/*
 * Holds key material with its cipher and MAC algorithms. The key and its reference block are
 * returned as the stored arrays, not as copies.
 */
package net.dalsalix.mc.model;

/**
 * A key shared with a lock, as the server issues it inside CryptArtifacts.
 */
public class SymmetricKey {

    /**
     * The key block that names the key to the lock; written raw into containers.
     */
    private byte[] keyRef;
    /**
     * The secret bytes themselves, kept apart from the reference block that names the key.
     */
    private byte[] key;
    private SymmetricCipherAlgorithm cipherAlgorithm;
    private HashAlgorithm hashAlgorithm;

    public byte[] getKeyRef() {
        return keyRef;
    }

    public byte[] getKey() {
        return key;
    }

    public SymmetricCipherAlgorithm getCipherAlgorithm() {
        return cipherAlgorithm;
    }

    public HashAlgorithm getHashAlgorithm() {
        return hashAlgorithm;
    }
}
