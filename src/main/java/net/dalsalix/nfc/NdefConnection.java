/*
 * Declares connecting to a tag, reading and writing its whole NDEF message as bytes, and reporting
 * a size limit and a description.
 */
package net.dalsalix.nfc;

import java.io.IOException;

/**
 * A connection to a tag that holds an NDEF message.
 */
public interface NdefConnection {
    void connect() throws IOException;

    void close() throws IOException;

    String describe();

    /**
     * The message read when the tag was discovered, or null.
     */
    byte[] getCachedNdefMessage();

    int getMaxSize();

    byte[] getNdefMessage() throws IOException;

    void writeNdefMessage(byte[] message) throws IOException;
}
