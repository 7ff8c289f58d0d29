package collection;

import java.util.HashMap;

/**
 * Map from keys to values, backed by a HashMap.
 */
public class KeyValueMap<K, V> extends HashMap<K, V> {
}
