package net.dalsalix.mc.utils;

/**
 * A lock command waiting to be carried out over NFC; a technology of a TkTag (id 1001).
 */
public interface PendingTlcpCommand {
}
