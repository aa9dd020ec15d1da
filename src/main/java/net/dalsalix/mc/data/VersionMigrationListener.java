/*
 * Declares one callback for the step to data version 5, receiving the removed API keys and the
 * legacy cookies.
 */
package net.dalsalix.mc.data;

import java.util.List;
import java.util.Map;

/**
 * Told when the migration to data version 5 removes the stored API keys and legacy cookies.
 */
public interface VersionMigrationListener extends DataContextMigrationListener {

    void onVersion5RemovingAuthData(List<String> migrationRemovedApiKeys, Map<String, String> legacyCookies);
}
