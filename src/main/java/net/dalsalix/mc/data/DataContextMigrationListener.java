package net.dalsalix.mc.data;

/**
 * Told about steps of the stored data's migration; see its sub-interfaces.
 */
public interface DataContextMigrationListener {
}
