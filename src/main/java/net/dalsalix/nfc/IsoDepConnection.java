/*
 * Adds a description and a timeout setting to data connections.
 */
package net.dalsalix.nfc;

/**
 * A connection to an ISO-DEP (ISO 14443-4) tag.
 */
public interface IsoDepConnection extends DataConnection {
    String describe();

    int getTimeout();

    void setTimeout(int timeout);
}
