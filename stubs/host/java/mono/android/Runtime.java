package mono.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Mono runtime that hosts the app's managed (.NET) types; no registry serves it.
 * It records what the Java peers register, activate and forward, so that a run can show it.
 */
public final class Runtime {

    private static final List<String> received = new ArrayList<>();

    private Runtime() {
    }

    /** A peer's class binds itself and its native methods to a managed type. */
    public static void register(String managedType, Class<?> javaClass, String methods) {
        // Here the call only appends a line to received and binds nothing, whereas the Mono
        // runtime registers the listed native methods for the class.
        record("register " + managedType + " <- " + javaClass.getName());
    }

    /** A peer forwards a callback through one of its n_* methods to the managed side. */
    public static void forward(Object peer, String method, Object... args) {
        record(method + " " + peer.getClass().getName() + " " + Arrays.deepToString(args));
    }

    static synchronized void record(String line) {
        received.add(line);
    }

    /** What the stand-in has received so far, in order. */
    public static synchronized List<String> received() {
        return new ArrayList<>(received);
    }
}
