/*
 * Order matters: Normal has ordinal 0 and AdminMode has ordinal 1.
 */
package net.dalsalix.mc.model;

/**
 * The modes of a lock; the ordinal is the lock's value (PublicState.getLockMode()).
 */
public enum TkLockMode {
    Normal,
    AdminMode
}
