/*
 * Puts an LruCache in front of another Storage, keyed by namespace and key. Reads fill the cache,
 * while writes and removes go to both the cache and the delegate. clear and upgrade drop the whole
 * cache.
 */
package app.storage;

import android.net.Uri;
import android.util.LruCache;

import app.support.ValueHolder;

import java.util.List;
import java.util.Set;

/**
 * Read-through cache in front of another Storage; keys() and getAll() always go to the delegate.
 */
public class CachedStorage<T> implements Storage<T>
{
    public final Storage<T> delegate;
    /**
     * Values are wrapped in ValueHolder so a stored null is cached as well; LruCache.get returns
     * null only when nothing is cached for the key.
     */
    public final LruCache<String, ValueHolder<T>> cache;

    public CachedStorage(Storage<T> delegate, int cacheSize)
    {
        this.delegate = delegate;
        this.cache = new LruCache<>(cacheSize);
    }

    @Override
    public void remove(String namespace, String key)
    {
        String cacheKey = cacheKey(namespace, key);
        cache.remove(cacheKey);
        delegate.remove(namespace, key);
    }

    @Override
    public T get(String namespace, String key)
    {
        String cacheKey = cacheKey(namespace, key);

        ValueHolder<T> result = cache.get(cacheKey);
        if (result != null)
        {
            return result.value;
        }
        else
        {
            T value = delegate.get(namespace, key);
            cache.put(cacheKey, new ValueHolder<>(value));
            return value;
        }
    }

    @Override
    public Set<String> keys(String namespace) {
        return delegate.keys(namespace);
    }

    @Override
    public void clear(String namespace)
    {
        // Cache keys from all namespaces share one cache, so every cached entry is evicted, not
        // just this namespace's.
        cache.evictAll();
        delegate.clear(namespace);
    }

    @Override
    public void put(String namespace, String key, T value)
    {
        String cacheKey = cacheKey(namespace, key);
        // The delegate is written first, so if it throws, the cache keeps its previous value.
        delegate.put(namespace, key, value);
        cache.put(cacheKey, new ValueHolder<>(value));
    }

    @Override
    public List<T> getAll(String namespace) {
        return delegate.getAll(namespace);
    }

    @Override
    public void upgrade(int oldVersion)
    {
        cache.evictAll();
        delegate.upgrade(oldVersion);
    }

    public final String cacheKey(String namespace, String key)
    {
        // Uri.encode escapes ';' in the namespace, so the first ';' always separates the parts:
        // namespace "a;b" with key "c" gives "a%3Bb;c", distinct from namespace "a" with key
        // "b;c", which gives "a;b;c".
        return Uri.encode(namespace) + ";" + key;
    }
}
