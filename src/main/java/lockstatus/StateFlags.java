/*
 * Turns a status packet's flag bits into names.
 */
package lockstatus;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The state flag bits of a status packet, by name.
 */
public class StateFlags {

    public static final int CHARGING = 0x01;
    public static final int TETHER = 0x02;

    /**
     * Other bits are ignored and insertion order is kept: 0x03 gives [Charging, TETHER], 0 gives
     * an empty set.
     */
    public static Set<String> parse(int flags) {
        Set<String> names = new LinkedHashSet<>();
        if ((flags & CHARGING) != 0) {
            names.add("Charging");
        }
        if ((flags & TETHER) != 0) {
            names.add("TETHER");
        }
        return names;
    }
}
