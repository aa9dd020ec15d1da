/*
 * Keeps the listeners told about the stored data's migration in its own list, copied at
 * construction so later changes to the caller's list don't reach it.
 */
package net.dalsalix.mc.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The listeners that the data context tells about its migration.
 */
public class MigrationListenerRegistry {

    private final List<DataContextMigrationListener> listeners;

    public MigrationListenerRegistry(List<DataContextMigrationListener> listeners) {
        this.listeners = new ArrayList<>(listeners);
    }
}
