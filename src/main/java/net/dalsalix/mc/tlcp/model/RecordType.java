/*
 * Names the record kinds; declaration order is the wire code, so new kinds must go last.
 */
package net.dalsalix.mc.tlcp.model;

/**
 * The type of a record; the ordinal is the code on the wire.
 */
public enum RecordType {
    PublicState,
    SessionNonce,
    Message,
    Response,
    CryptContainer,
    Command,
    ControlEvent,
    AuthRef
}
