/*
 * Two constants with no behaviour; the MACs they name are computed elsewhere.
 */
package net.dalsalix.mc.model;

/**
 * MACs of 8 bytes: AES-CMAC under the key itself (Cmac8) or under a key derived from it (Cmac2_8).
 */
public enum HashAlgorithm {
    Cmac8,
    Cmac2_8
}
