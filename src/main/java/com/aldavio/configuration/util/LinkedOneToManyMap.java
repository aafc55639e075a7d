/*
 * Overrides createMap and createSet to return linked collections, so keys and each key's values
 * keep insertion order, and makes put merge a value set into an existing one instead of replacing
 * it.
 */
package com.aldavio.configuration.util;

import com.aldavio.library.util.OneToManyMap;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class LinkedOneToManyMap<K, V> extends OneToManyMap<K, V> {

    private static final long serialVersionUID = 1L;

    protected Map<K, Set<V>> createMap() {
        return new LinkedHashMap<K, Set<V>>();
    }

    protected Set<V> createSet() {
        return new LinkedHashSet<V>();
    }

    @Override
    public void put(K key, Set<V> values) {
        Set<V> oldValues = getMap().get(key);
        if (oldValues == null) {
            // A new key stores the caller's set object itself, so later changes to that set and
            // later merges into it are shared with the caller.
            getMap().put(key, values);
        }
        else {
            oldValues.addAll(values);
        }
    }
}
