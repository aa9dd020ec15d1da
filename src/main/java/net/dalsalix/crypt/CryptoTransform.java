/*
 * Each call processes len bytes of in from off and returns the output.
 */
package net.dalsalix.crypt;

/**
 * One encryption or decryption pass over a whole message.
 */
public interface CryptoTransform {
    byte[] doFinal(byte[] in, int off, int len) throws CryptoException;
}
