/*
 * Five places a failure can occur: network, transport, lock, server, or a generic cause.
 */
package net.dalsalix.mc.model;

/**
 * Where a relayed operation failed.
 */
public enum ValidityError {
    NetworkRelatedError,
    TransportProtocolError,
    LockCommunicationError,
    ServerSideError,
    Generic
}
