package com.aldavio.library.util;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A one-to-one map that can be read in both directions: key to value through the forward map and
 * value to key through the reverse map.
 */
public class TwoWayMap<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<K, V> forwardMap = new HashMap<K, V>();

    private final Map<V, K> reverseMap = new HashMap<V, K>();

    /**
     * Maps key to value. An older entry of the key or of the value is removed first, so both
     * directions stay one-to-one.
     */
    public synchronized void put(K key, V value) {
        if (forwardMap.containsKey(key)) {
            reverseMap.remove(forwardMap.remove(key));
        }
        if (reverseMap.containsKey(value)) {
            forwardMap.remove(reverseMap.remove(value));
        }
        forwardMap.put(key, value);
        reverseMap.put(value, key);
    }

    public synchronized V getByKey(K key) {
        return forwardMap.get(key);
    }

    /** Key to value, as a read-only view. */
    public Map<K, V> getForwardMap() {
        return Collections.unmodifiableMap(forwardMap);
    }

    /** Value to key, as a read-only view. */
    public Map<V, K> getReverseMap() {
        return Collections.unmodifiableMap(reverseMap);
    }
}
