/*
 * Creates one EntityDao per stored entity type in the constructor, each on its own private
 * preferences file named "tk_" plus a type name, and hands them out through getters for the
 * lifetime of this object. The migration listener registry is only stored by its setter.
 */
package net.dalsalix.mc.data;

import android.app.Application;
import android.content.Context;

import net.dalsalix.mc.dao.EntityDao;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.auth.AuthStorageData;

/**
 * The library's stored data: one shared-preferences file per entity type.
 */
public class AppComponents {

    private final EntityDao<AuthStorageData> authStorage;
    private final EntityDao<InternalUser> userStorage;
    private final EntityDao<CryptArtifacts> keyStorage;
    private final EntityDao<Grant> keyCache;
    /**
     * One entry holds a whole PushPackage.List, so all packages under a key are read and written
     * as one value.
     */
    private final EntityDao<PushPackage.List> lockStorage;
    private MigrationListenerRegistry migrationListeners;

    public AppComponents(Application application) {
        authStorage = dao(application, "auth", AuthStorageData.class);
        userStorage = dao(application, "users", InternalUser.class);
        keyStorage = dao(application, "keys", CryptArtifacts.class);
        // The grants cache lives in the file "tk_grants", whatever the field is called.
        keyCache = dao(application, "grants", Grant.class);
        lockStorage = dao(application, "pushPackages", PushPackage.List.class);
    }

    private static <T> EntityDao<T> dao(Context context, String name, Class<T> type) {
        // Existing stored data is found by these file names: renaming "users" would leave earlier
        // users unseen in "tk_users".
        return new EntityDao<>(context.getSharedPreferences("tk_" + name, Context.MODE_PRIVATE), type);
    }

    public void setMigrationListeners(MigrationListenerRegistry migrationListeners) {
        this.migrationListeners = migrationListeners;
    }

    public EntityDao<AuthStorageData> getAuthStorage() {
        return authStorage;
    }

    public EntityDao<InternalUser> getUserStorage() {
        return userStorage;
    }

    public EntityDao<CryptArtifacts> getKeyStorage() {
        return keyStorage;
    }

    /**
     * The cached grants of each user.
     */
    public EntityDao<Grant> getKeyCache() {
        return keyCache;
    }

    /**
     * The push packages of each lock.
     */
    public EntityDao<PushPackage.List> getLockStorage() {
        return lockStorage;
    }
}
