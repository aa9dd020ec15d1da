/*
 * Maps a status packet's transition reason code to a short display label; codes 4 to 9 and 12 have
 * no name here.
 */
package lockstatus;

/**
 * Why the lock last changed state, as a status packet reports it.
 */
public class TransitionReasons {

    public static final int NONE = 0;
    public static final int COMMAND = 1;
    public static final int TIMEOUT = 2;
    public static final int LIMIT_SWITCH = 3;
    public static final int UNLOCK_JAM = 10;
    public static final int JAM = 11;
    public static final int STALL = 13;

    public static String describe(int reason) {
        switch (reason) {
            case NONE: return "None";
            case COMMAND: return "Command";
            case TIMEOUT: return "Timeout";
            case LIMIT_SWITCH: return "Limit sw";
            case UNLOCK_JAM: return "Unlock jam";
            case JAM: return "Jam";
            case STALL: return "Stall";
            // Any unnamed code still gets a label, e.g. 12 becomes "Unknown 12", so callers never
            // receive null.
            default: return "Unknown " + reason;
        }
    }
}
