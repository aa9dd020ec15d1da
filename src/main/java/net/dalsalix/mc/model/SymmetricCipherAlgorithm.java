/*
 * Aes is the only cipher defined for symmetric keys.
 */
package net.dalsalix.mc.model;

public enum SymmetricCipherAlgorithm {
    Aes
}
