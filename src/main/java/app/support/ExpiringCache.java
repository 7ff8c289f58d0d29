/*
 * Keeps key-value pairs in a map along with a last-use time per key. It publishes a copy of the
 * whole map to observers when a put changes a value, a key is removed, or the cache is cleared.
 * Putting into an empty cache starts a repeating cleanup on the current AsyncScheduler, which runs
 * evictExpired every expiryMillis. Removing the last entry or clearing the cache stops that
 * cleanup. The cleanup keeps rescheduling itself only while its own token is still the one stored
 * in cleanupTask.
 */
package app.support;

import app.async.Scheduler;
import app.async2.AsyncScheduler;

import functional.Observable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

// Caches values by key and removes a value once expiryMillis have passed
// since it was put or touched. Keys without a timestamp are never removed by the cleanup.
public class ExpiringCache<K, V> {
    public final Map<K, V> values;
    public final Map<K, Long> timestamps;
    public final Publisher<Map<K, V>> observable;
    public final long expiryMillis;
    public Object cleanupTask;

    public ExpiringCache(long expiryMillis) {
        this.expiryMillis = expiryMillis;
        values = new HashMap<>();
        timestamps = new HashMap<>();
        observable = new Publisher<>();
    }

    public Map<K, V> snapshot() {
        return new HashMap<>(values);
    }

    public final void evictExpired() {
        long currentTime = System.currentTimeMillis();
        // The entries are copied first because remove changes timestamps during the loop. For
        // example, with expiryMillis 1000 and a key stamped at 5000, a pass at 6001 or later drops
        // the key.
        for (Map.Entry<K, Long> entry : new HashSet<>(timestamps.entrySet())) {
            if (entry.getValue() != null &&
                    entry.getValue() + expiryMillis < currentTime) {
                remove(entry.getKey());
            }
        }
    }

    public void clear() {
        values.clear();
        timestamps.clear();
        cancelCleanup();
        observable.publish(snapshot());
    }

    public void markExpired(K key) {
        if (values.containsKey(key)) {
            // Only existing keys get a null timestamp, and their value stays readable through get.
            timestamps.put(key, null);
        }
    }

    public V get(K key) {
        return values.get(key);
    }

    public Observable<Map<K, V>> observe() {
        return observable.asObservable();
    }

    public void put(K key, V value) {
        boolean wasEmpty = values.isEmpty();
        boolean containsKey = values.containsKey(key);
        V prevValue = values.get(key);
        values.put(key, value);

        if (!containsKey || timestamps.get(key) != null) {
            // A key whose timestamp was cleared by markExpired keeps it cleared.
            timestamps.put(key, System.currentTimeMillis());
        }

        // A put publishes only when the old value was null or not equal to the new one, so putting
        // an equal value again publishes nothing.
        if (prevValue == null || !prevValue.equals(value)) {
            observable.publish(snapshot());
        }

        if (wasEmpty)
            scheduleCleanup();
    }

    public void remove(K key) {
        if (values.containsKey(key)) {
            values.remove(key);
            timestamps.remove(key);
            observable.publish(snapshot());
        }

        if (values.isEmpty())
            cancelCleanup();
    }

    public final void scheduleCleanup() {
        if (cleanupTask != null)
            return;

        Scheduler scheduler = AsyncScheduler.current();
        // A fresh token object is created for each scheduling. After cancelCleanup nulls
        // cleanupTask, or a new token replaces it, the pending task sees a different token,
        // returns, and stops rescheduling itself.
        Object task = cleanupTask = new Object();
        if (!scheduler.scheduleAfter(new Runnable() {
            @Override
            public void run() {
                if (task != getCleanupTask(ExpiringCache.this))
                    return;

                runCleanup(ExpiringCache.this);
                scheduler.scheduleAfter(this, getExpiryMillis(ExpiringCache.this));
            }
        }, expiryMillis)) {
            throw new RejectedExecutionException();
        }
    }

    public static Object getCleanupTask(ExpiringCache cache) {
        return cache.cleanupTask;
    }

    public static void runCleanup(ExpiringCache cache) {
        cache.evictExpired();
    }

    public static long getExpiryMillis(ExpiringCache cache) {
        return cache.expiryMillis;
    }

    public final void cancelCleanup() {
        if (cleanupTask == null)
            return;

        cleanupTask = null;
    }

    public void touch(K key) {
        if (!timestamps.containsKey(key)) {
            return;
        }

        // Only keys present in timestamps are refreshed. That includes keys whose timestamp was
        // nulled, and refreshing them makes them expirable again.
        timestamps.put(key, System.currentTimeMillis());
    }
}
