/*
 * Block chaining modes; CipherFactories puts the constant's name into the transformation string.
 */
package net.dalsalix.crypt;

public enum ChainingMode {
    CBC,
    ECB
}
