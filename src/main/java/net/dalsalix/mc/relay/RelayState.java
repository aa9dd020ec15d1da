/*
 * The states that a recoverable NFC relay passes through while it runs.
 */
package net.dalsalix.mc.relay;

public enum RelayState {
    /**
     * A tag is at hand and the relay runs.
     */
    Normal,
    /**
     * The tag was lost; the relay goes on once one is handed in again.
     */
    WaitingForTag,
    Completed
}
