/*
 * Block ciphers; the upper-cased name becomes the JCA algorithm name.
 */
package net.dalsalix.crypt;

public enum CipherType {
    Aes
}
