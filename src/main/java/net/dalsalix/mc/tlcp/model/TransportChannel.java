/*
 * Enumerates the three ways the phone can reach a lock.
 */
package net.dalsalix.mc.tlcp.model;

/**
 * How the phone reaches a lock.
 */
public enum TransportChannel {
    BLE,
    NFC_HCE,
    NFC_RW
}
