/*
 * Maps enum choices to a JCA transformation string through one shared instance.
 */
package net.dalsalix.crypt;

/**
 * Creates ciphers by type, chaining mode and padding.
 */
public class CipherFactories {

    private static final CipherFactories instance = new CipherFactories();

    public static CipherFactories getInstance() {
        return instance;
    }

    /**
     * Aes, CBC and Pkcs5 give "AES/CBC/PKCS5Padding"; any padding other than Pkcs5 means
     * NoPadding.
     */
    public CipherAlgorithm create(CipherType type, ChainingMode chainingMode, PaddingType padding) {
        String algorithm = type.name().toUpperCase();
        String paddingName = padding == PaddingType.Pkcs5 ? "PKCS5Padding" : "NoPadding";
        return new CipherAlgorithm(algorithm, algorithm + "/" + chainingMode.name() + "/" + paddingName);
    }
}
