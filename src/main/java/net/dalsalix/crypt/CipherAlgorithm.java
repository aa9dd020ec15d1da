/*
 * Builds javax.crypto transforms from a transformation string plus a key and IV set beforehand;
 * setKey, and setIv when the mode needs one, must come before createEncrypter or createDecrypter.
 */
package net.dalsalix.crypt;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A block cipher with its key and IV; each transform it creates is a fresh javax.crypto Cipher.
 */
public class CipherAlgorithm {

    private final String algorithm;
    private final String transformation;
    /**
     * Held by reference, not copied; a later setKey or setIv affects only transforms created
     * afterwards, since each Cipher is initialised at creation.
     */
    private byte[] key;
    private byte[] iv;

    CipherAlgorithm(String algorithm, String transformation) {
        this.algorithm = algorithm;
        this.transformation = transformation;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    /**
     * Null for modes without an IV, such as ECB.
     */
    public void setIv(byte[] iv) {
        this.iv = iv;
    }

    public CryptoTransform createEncrypter() throws CryptoException {
        return create(Cipher.ENCRYPT_MODE);
    }

    public CryptoTransform createDecrypter() throws CryptoException {
        return create(Cipher.DECRYPT_MODE);
    }

    private CryptoTransform create(int mode) throws CryptoException {
        final Cipher cipher;
        try {
            cipher = Cipher.getInstance(transformation);
            SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
            if (iv == null) {
                cipher.init(mode, keySpec);
            } else {
                cipher.init(mode, keySpec, new IvParameterSpec(iv));
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CryptoException(e);
        }

        // The transform owns its Cipher; each doFinal handles one whole message and resets the
        // Cipher to its state after init.
        return (in, off, len) -> {
            try {
                return cipher.doFinal(in, off, len);
            } catch (GeneralSecurityException e) {
                throw new CryptoException(e);
            }
        };
    }
}
