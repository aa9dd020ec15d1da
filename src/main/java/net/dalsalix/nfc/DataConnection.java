/*
 * Declares a blocking request-response link: connect, send bytes and wait for the reply, then
 * close.
 */
package net.dalsalix.nfc;

import java.io.IOException;

/**
 * A blocking connection on which each request gets one response.
 */
public interface DataConnection {
    void connect() throws IOException;

    void close() throws IOException;

    byte[] transceive(byte[] data) throws IOException;
}
