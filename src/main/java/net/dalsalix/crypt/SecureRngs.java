/*
 * Returns a new default SecureRandom on every call; nothing is shared.
 */
package net.dalsalix.crypt;

import java.security.SecureRandom;

public class SecureRngs {
    public static SecureRandom create() {
        return new SecureRandom();
    }
}
