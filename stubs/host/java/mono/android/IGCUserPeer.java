package mono.android;

/**
 * Stand-in for the Mono runtime's peer interface: a Java peer keeps objects reachable for its
 * managed counterpart.
 */
public interface IGCUserPeer {

    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
