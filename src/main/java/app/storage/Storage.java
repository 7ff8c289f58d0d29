/*
 * A key-value store of T grouped into namespaces; upgrade receives the previous data version
 * during migration.
 */
package app.storage;

import java.util.List;
import java.util.Set;

public interface Storage<T>
{
    Set<String> keys(String namespace);

    T get(String namespace, String key);
    void put(String namespace, String key, T value);

    void remove(String namespace, String key);
    void clear(String namespace);

    List<T> getAll(String namespace);

    void upgrade(int oldVersion);
}
