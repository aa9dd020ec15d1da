/*
 * Keeps key-value pairs that drop out once maxAgeMs has passed since their last put, checked by
 * delayed sweeps. Each put and unfixItem posts a sweep maxAgeMs later on the captured scheduler,
 * and every sweep skips keys in fixed. values and putTimes always hold the same keys, so a sweep
 * can unbox every put time. put and clear notify observers on the calling thread, sweeps notify on
 * the scheduler, and all notifications happen outside the lock.
 */
package net.dalsalix.mc.utils;

import com.zallevo.mobile.concurrent.AsyncScheduler;
import com.zallevo.mobile.utils.Observable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.dalsalix.mc.concurrent.AsyncSchedulers;

/**
 * A map whose entries expire maxAgeMs after their last put, unless fixed. Its observable receives a
 * snapshot on each put, expiry and clear, on the scheduler that created the map.
 */
public class ExpiringMap<K, V> {
    private final long maxAgeMs;
    private final AsyncScheduler scheduler = AsyncSchedulers.current();
    private final Map<K, V> values = new HashMap<>();
    private final Map<K, Long> putTimes = new HashMap<>();
    private final Set<K> fixed = new HashSet<>();
    private final ObserverSubject<Map<K, V>> changed = new ObserverSubject<>();

    public ExpiringMap(long maxAgeMs) {
        this.maxAgeMs = maxAgeMs;
    }

    public synchronized V get(K key) {
        return values.get(key);
    }

    public void put(K key, V value) {
        synchronized (this) {
            values.put(key, value);
            putTimes.put(key, System.currentTimeMillis());
        }
        // Example with maxAgeMs 1000: puts at 0 and 500 post sweeps at 1000 and 1500; the first
        // keeps the key (500 > 0), the second removes it.
        scheduler.postDelayed(this::removeExpired, maxAgeMs);
        // Observers get a copy, so later changes to the map don't alter what they hold.
        changed.invoke(asMap());
    }

    /**
     * Keeps the entry from expiring until {@link #unfixItem}.
     */
    public synchronized void fixItem(K key) {
        fixed.add(key);
    }

    /**
     * Lets the entry expire again, maxAgeMs from now.
     */
    public void unfixItem(K key) {
        synchronized (this) {
            fixed.remove(key);
            if (putTimes.containsKey(key)) {
                // Only existing entries get a fresh time; an absent key stays absent.
                putTimes.put(key, System.currentTimeMillis());
            }
        }
        scheduler.postDelayed(this::removeExpired, maxAgeMs);
    }

    public synchronized Map<K, V> asMap() {
        return new HashMap<>(values);
    }

    public Observable<Map<K, V>> getObservable() {
        return changed.getObservable();
    }

    public void clear() {
        synchronized (this) {
            values.clear();
            putTimes.clear();
        }
        changed.invoke(asMap());
    }

    private void removeExpired() {
        boolean removed = false;
        synchronized (this) {
            long oldest = System.currentTimeMillis() - maxAgeMs;
            for (K key : new HashSet<>(values.keySet())) {
                // An entry that is exactly maxAgeMs old counts as expired.
                if (!fixed.contains(key) && putTimes.get(key) <= oldest) {
                    values.remove(key);
                    putTimes.remove(key);
                    removed = true;
                }
            }
        }
        if (removed) {
            changed.invoke(asMap());
        }
    }
}
