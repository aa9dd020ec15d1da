/*
 * Padding choices; only Pkcs5 maps to a padding, None to NoPadding.
 */
package net.dalsalix.crypt;

public enum PaddingType {
    None,
    Pkcs5
}
