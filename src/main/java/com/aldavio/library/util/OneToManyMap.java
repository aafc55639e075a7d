package com.aldavio.library.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maps each key to a set of values. It is not a {@link Map}: {@link #values()} gives the values of
 * all keys in one set, and {@link #put(Object, Set)} returns nothing.
 * <p>
 * Subclasses choose the map and set implementations by overriding {@link #createMap()} (called by
 * the no-argument constructor) and {@link #createSet()} (called when a key gets its first value).
 */
public class OneToManyMap<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<K, Set<V>> map;

    /** The set class given to the constructor, or null to use a HashSet. */
    private final Class setClass;

    public OneToManyMap() {
        this.setClass = null;
        this.map = createMap();
    }

    /**
     * @param map the map to hold the entries in (used as it is)
     * @param setClass a Set class with a public no-argument constructor, created for each new key
     */
    public OneToManyMap(Map map, Class setClass) {
        this.setClass = setClass;
        this.map = map != null ? map : createMap();
    }

    /** The map that holds the entries; the no-argument constructor calls this once. */
    protected Map<K, Set<V>> createMap() {
        return new HashMap<K, Set<V>>();
    }

    /** A new, empty set for a key's values. */
    protected Set<V> createSet() {
        if (setClass != null) {
            try {
                return (Set<V>) setClass.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create set of class " + setClass.getName(), e);
            }
        }
        return new HashSet<V>();
    }

    /** The underlying map; the sets in it are the live value sets. */
    protected Map<K, Set<V>> getMap() {
        return map;
    }

    /** Adds the value to the key's set, creating the set on the key's first value. */
    public void put(K key, V value) {
        Set<V> values = map.get(key);
        if (values == null) {
            values = createSet();
            map.put(key, values);
        }
        values.add(value);
    }

    /** Replaces the key's set with the given one. */
    public void put(K key, Set<V> values) {
        map.put(key, values);
    }

    /** The key's live value set, or null when the key is absent. */
    public Set<V> get(K key) {
        return map.get(key);
    }

    /**
     * Removes one value from the key's set; the key goes too once its set is empty.
     *
     * @return true if the value was in the key's set
     */
    public boolean remove(K key, V value) {
        Set<V> values = map.get(key);
        if (values == null) {
            return false;
        }
        boolean removed = values.remove(value);
        if (values.isEmpty()) {
            map.remove(key);
        }
        return removed;
    }

    /**
     * Removes the key with all its values.
     *
     * @return the removed set, or null when the key was absent
     */
    public Set<V> remove(K key) {
        return map.remove(key);
    }

    public Set<K> keySet() {
        return map.keySet();
    }

    /** All values of all keys, in one new set. */
    public Set<V> values() {
        Set<V> all = new LinkedHashSet<V>();
        for (Set<V> values : map.values()) {
            if (values != null) {
                all.addAll(values);
            }
        }
        return all;
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public void clear() {
        map.clear();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OneToManyMap)) {
            return false;
        }
        return map.equals(((OneToManyMap) obj).map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
