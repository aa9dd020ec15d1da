package net.dalsalix.mc.tlcp.model;

/**
 * ResponseCodec reads the code as a byte. All values here are below 0x80, so comparing that byte
 * with these int constants gives the same result as comparing unsigned values.
 */
public class ResponseCode {
    /** Undefined response code. */
    public static final int Undefined = 0x00;

    /** Command succeeded. */
    public static final int Ok = 0x01;

    /** Generic error response with no details. */
    public static final int GenericError = 0x02;

    /** The TLCP version used for the command is not supported. */
    public static final int UnsupportedVersion = 0x03;

    /** The command is not supported. */
    public static final int UnsupportedCommand = 0x04;

    /** The supplied certificate date/time range is either invalid or expired. */
    public static final int CertificateDateTimeInvalid = 0x05;

    /** Certificate chain cannot be verified. */
    public static final int CertificateChainBroken = 0x06;

    /** The binding is invalid. */
    public static final int InvalidBinding = 0x07;

    /** The revocation list is missing. */
    public static final int MissingRevocationList = 0x08;

    /** The session nonce has expired. */
    public static final int SessionNonceExpired = 0x09;

    /** No authorization was found. */
    public static final int NoAuthorizationFound = 0x0A;

    /** The lock mode does not match the command. */
    public static final int WrongLockMode = 0x0B;

    /** The data is not fully assembled yet. */
    public static final int NotFullyAssembled = 0x0C;

    /** The certificate is temporarily rejected. */
    public static final int CertificateTemporarilyRejected = 0x0D;

    /** A duplicate was detected. */
    public static final int Duplicate = 0x0E;

    /** Sent when a target was not found. */
    public static final int NotFound = 0x0F;

}
