/*
 * Tags each incoming notification with the characteristic it came from.
 */
package lockprotocol;

/**
 * The lock's two notifying characteristics: DATA carries its packets, DEBUG its firmware log text.
 */
public enum GattEventType {
    DATA,
    DEBUG
}
