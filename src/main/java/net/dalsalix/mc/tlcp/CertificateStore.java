package net.dalsalix.mc.tlcp;

import net.dalsalix.mc.model.SymmetricKey;

/**
 * Resolves the key block of a crypt container to the key it names.
 */
public interface CertificateStore {
    /**
     * Null when the key is unknown.
     */
    SymmetricKey readSymmetricKey(byte[] keyId);
}
