/*
 * Declares one call that tears a connection down from outside.
 */
package net.dalsalix.nfc;

import java.io.IOException;

/**
 * A connection that can be torn down from outside, e.g. when a tag is lost.
 */
public interface Disconnectable {
    void forceDisconnection() throws IOException;
}
