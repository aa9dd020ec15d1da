/*
 * Computes an AES-CMAC with Bouncy Castle and returns its first macLen bytes.
 */
package net.dalsalix.crypt;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.macs.CMacWithIV;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * AES-CMAC, truncated to macLen bytes; an IV, if given, starts the CBC chain in place of zeros.
 */
public class CMAC {
    public static byte[] cmac(byte[] key, byte[] data, int macLen, byte[] iv) throws Exception {
        // The MAC size is given in bits, so macLen 8 yields a 64-bit tag; a non-null IV picks the
        // CMacWithIV variant.
        CMac mac = iv == null
                ? new CMac(AESEngine.newInstance(), macLen * 8)
                : new CMacWithIV(AESEngine.newInstance(), macLen * 8);
        mac.init(iv == null ? new KeyParameter(key) : new ParametersWithIV(new KeyParameter(key), iv));
        // The whole array is MACed, so data must not be null.
        mac.update(data, 0, data.length);
        byte[] result = new byte[macLen];
        mac.doFinal(result, 0);
        return result;
    }
}
