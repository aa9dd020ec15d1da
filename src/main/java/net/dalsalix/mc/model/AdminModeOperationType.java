/*
 * Reordering the constants would change the values sent, because ordinals are used.
 */
package net.dalsalix.mc.model;

/**
 * How a change of admin mode applies; the ordinal is ChangeAdminModeCommand.Type's value.
 */
public enum AdminModeOperationType {
    None,
    Activate,
    Deactivate,
    Toggle
}
