/*
 * Stores entities of one type as JSON in a SharedPreferences file, each under a stored key made of
 * the length-prefixed partition followed by the entity key. get, put and remove address one stored
 * key, while getIds scans all stored keys for the partition's prefix, and getAll and deleteAll
 * build on it. The reading and writing methods are synchronized on the dao, so calls through one
 * instance don't interleave.
 */
package net.dalsalix.mc.dao;

import android.content.SharedPreferences;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dalsalix.mc.rest.GsonUtils;

/**
 * Entities of one type, stored as JSON in shared preferences and keyed by partition and key.
 */
public class EntityDao<T> {

    private final SharedPreferences preferences;
    private final Type type;

    public EntityDao(SharedPreferences preferences, Type type) {
        this.preferences = preferences;
        this.type = type;
    }

    /**
     * The length prefix keeps partition and key apart whatever characters they hold.
     */
    private static String prefix(String partition) {
        // For partition "ab" the prefix is "2:ab", so key "x" is stored under "2:abx".
        return partition.length() + ":" + partition;
    }

    public synchronized T get(String partition, String key) {
        String json = preferences.getString(prefix(partition) + key, null);
        // An absent stored key yields null rather than an exception; stored text is parsed back
        // with the Type given to the constructor.
        return json == null ? null : GsonUtils.fromJson(json, type);
    }

    public synchronized void put(String partition, String key, T entity) {
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so a get right after sees the new value.
        preferences.edit().putString(prefix(partition) + key, GsonUtils.toJson(entity)).apply();
    }

    public void save(String partition, String key, T entity) {
        put(partition, key, entity);
    }

    public synchronized void remove(String partition, String key) {
        preferences.edit().remove(prefix(partition) + key).apply();
    }

    public void delete(String partition, String key) {
        remove(partition, key);
    }

    /**
     * The keys of the partition, sorted; never null.
     */
    public synchronized List<String> getIds(String partition) {
        String prefix = prefix(partition);
        List<String> ids = new ArrayList<>();
        for (String storedKey : preferences.getAll().keySet()) {
            if (storedKey.startsWith(prefix))
                ids.add(storedKey.substring(prefix.length()));
        }
        // Sorting is by String order, so key "10" comes before key "9".
        Collections.sort(ids);
        return ids;
    }

    /**
     * The entities of the partition in key order; never null.
     */
    public synchronized List<T> getAll(String partition) {
        List<T> entities = new ArrayList<>();
        for (String id : getIds(partition))
            entities.add(get(partition, id));
        return entities;
    }

    public synchronized void deleteAll(String partition) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String id : getIds(partition))
            editor.remove(prefix(partition) + id);
        editor.apply();
    }
}
