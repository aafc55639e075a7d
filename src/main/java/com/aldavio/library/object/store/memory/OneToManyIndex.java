package com.aldavio.library.object.store.memory;

import com.aldavio.library.object.property.Property;
import com.aldavio.library.util.OneToManyMap;

import java.util.Set;

/**
 * A secondary index of an {@link ObjectCollection}: groups the stored objects by the value of one
 * property. The collection keeps it up to date as objects are added and removed.
 */
public class OneToManyIndex {

    private final Property indexedProperty;

    private final DefaultIndexKeyConverter keyConverter;

    private final OneToManyMap map;

    /**
     * @param indexedProperty the property whose value groups the objects
     * @param keyConverter turns property values (and lookup keys) into index keys
     * @param map holds the groups; its createSet decides the set type of each group
     */
    public OneToManyIndex(Property indexedProperty, DefaultIndexKeyConverter keyConverter, OneToManyMap map) {
        this.indexedProperty = indexedProperty;
        this.keyConverter = keyConverter;
        this.map = map;
    }

    /**
     * The live set of objects whose property value is key, or null when there are none.
     */
    public synchronized Set lookupValues(Object key) {
        return map.get(keyConverter.convert(key));
    }

    synchronized void add(Object object) {
        map.put(indexKey(object), object);
    }

    synchronized void remove(Object object) {
        map.remove(indexKey(object), object);
    }

    synchronized void clear() {
        map.clear();
    }

    private Object indexKey(Object object) {
        return keyConverter.convert(indexedProperty.getValue(object));
    }
}
