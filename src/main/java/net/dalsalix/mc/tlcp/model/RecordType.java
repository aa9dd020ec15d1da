package net.dalsalix.mc.tlcp.model;

/**
 * The type of a record in a lock protocol message.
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
