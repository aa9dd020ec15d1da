/*
 * Combines NDEF access and forced disconnection in one type.
 */
package net.dalsalix.nfc;

public interface DisconnectableNdefConnection extends NdefConnection, Disconnectable {
}
