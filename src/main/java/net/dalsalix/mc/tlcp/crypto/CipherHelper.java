/*
 * Maps symmetric algorithm choices to concrete primitives: an AES-CBC cipher with PKCS5 padding,
 * 8-byte CMAC signature builders, and random AES key generation. Each signature builder checks
 * that the key is AES and that the key's own hash algorithm matches the builder's before computing
 * the tag. Unsupported cipher algorithms raise ProtocolException code 21, while an unsupported
 * hash algorithm raises UnsupportedOperationException.
 */
package net.dalsalix.mc.tlcp.crypto;

import java.util.Arrays;

import net.dalsalix.crypt.CMAC;
import net.dalsalix.crypt.ChainingMode;
import net.dalsalix.crypt.CipherAlgorithm;
import net.dalsalix.crypt.CipherFactories;
import net.dalsalix.crypt.CipherType;
import net.dalsalix.crypt.PaddingType;
import net.dalsalix.crypt.SecureRngs;
import net.dalsalix.mc.model.HashAlgorithm;
import net.dalsalix.mc.model.SymmetricCipherAlgorithm;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.tlcp.ProtocolException;

public class CipherHelper
{

    public static CipherAlgorithm createCipher(SymmetricCipherAlgorithm algo)
            throws ProtocolException
    {
        switch (algo)
        {
            case Aes:
                return CipherFactories.getInstance().create(CipherType.Aes, ChainingMode.CBC, PaddingType.Pkcs5);

            default:
                throw new ProtocolException(21);
        }
    }

    public static SignatureBuilder createSignatureBuilder(HashAlgorithm algo)
    {
        switch (algo)
        {
            case Cmac8:
                return (key, data, iv, aad) -> {
                    // The key must be AES (else code 21) and carry the same hash algorithm as this
                    // builder (else code 20).
                    if (key.getCipherAlgorithm() != SymmetricCipherAlgorithm.Aes)
                    {
                        throw new ProtocolException(21,
                                "Unknown hash algorithm " + key.getCipherAlgorithm() + ".");
                    }
                    if (key.getHashAlgorithm() != HashAlgorithm.Cmac8)
                    {
                        throw new ProtocolException(20);
                    }

                    // Additional data is XORed into the tail of the (possibly extended) data
                    byte[] appliedData = data.clone();
                    // Cloning leaves the caller's array unchanged. With 4 data bytes and 2 aad
                    // bytes, aad is XORed into bytes 2 and 3; with 6 aad bytes the data is
                    // zero-padded to 6 and every byte is XORed.
                    if (aad != null)
                    {
                        if (aad.length > appliedData.length)
                        {
                            appliedData = Arrays.copyOf(appliedData, aad.length);
                        }
                        for (int i = 0; i < aad.length; ++i)
                        {
                            appliedData[appliedData.length - aad.length + i] ^= aad[i];
                        }
                    }

                    try
                    {
                        // Produces an 8-byte tag with the caller's iv passed through to CMAC;
                        // checked exceptions are wrapped in RuntimeException.
                        return CMAC.cmac(key.getKey(), appliedData, 8, iv);
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException(e);
                    }
                };

            case Cmac2_8:
                return (key, data, iv, aad) -> {
                    if (key.getCipherAlgorithm() != SymmetricCipherAlgorithm.Aes)
                    {
                        throw new ProtocolException(21,
                                "Unknown hash algorithm " + key.getCipherAlgorithm() + ".");
                    }
                    if (key.getHashAlgorithm() != HashAlgorithm.Cmac2_8)
                    {
                        throw new ProtocolException(20);
                    }

                    // This variant accepts no additional data and rejects it with code 0.
                    if (aad != null)
                    {
                        throw new ProtocolException(0);
                    }

                    // The CMAC key is derived by encrypting the key with itself
                    CipherAlgorithm alg = CipherFactories.getInstance().create(CipherType.Aes,
                            ChainingMode.ECB, PaddingType.None);
                    // ECB takes no IV, and with no padding the key, used here as plaintext, must
                    // be a multiple of 16 bytes.
                    alg.setIv(null);
                    alg.setKey(key.getKey());

                    try
                    {
                        // The derived key replaces the original for CMAC and no iv is used, so the
                        // caller's iv argument has no effect here.
                        return CMAC.cmac(
                                alg.createEncrypter().doFinal(key.getKey(), 0, key.getKey().length),
                                data,
                                8,
                                null);
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException(e);
                    }

                };

            default:
                throw new UnsupportedOperationException();
        }
    }

    public static byte[] generateKey(SymmetricCipherAlgorithm algo) throws ProtocolException
    {
        switch (algo)
        {
            case Aes:
                // AES keys here are 128 bits: 16 bytes from a secure random generator.
                byte[] key = new byte[16];
                SecureRngs.create().nextBytes(key);
                return key;

            default:
                throw new ProtocolException(21);
        }
    }



    public interface SignatureBuilder
    {
        /**
         * Returns the tag for data under key; aad may be null for both builders, and Cmac2_8
         * requires it to be null and ignores iv.
         */
        byte[] buildSignature(SymmetricKey key, byte[] data, byte[] iv, byte[] aad)
                throws ProtocolException;
    }
}
