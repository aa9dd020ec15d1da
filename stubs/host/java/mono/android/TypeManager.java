package mono.android;

/**
 * Stand-in for the Mono runtime's type manager: it records each managed peer that a Java peer's
 * constructor activates.
 */
public final class TypeManager {

    private TypeManager() {
    }

    public static void Activate(String managedType, String signature, Object instance, Object[] args) {
        // This only records a line and creates no managed peer, unlike Mono's TypeManager.
        Runtime.record("activate " + managedType + " [" + signature + "] " + instance.getClass().getName());
    }
}
