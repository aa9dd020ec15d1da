/*
 * Checked wrapper for any failure inside the crypto helpers, keeping the cause.
 */
package net.dalsalix.crypt;

public class CryptoException extends Exception {
    public CryptoException(Throwable cause) {
        super(cause);
    }
}
