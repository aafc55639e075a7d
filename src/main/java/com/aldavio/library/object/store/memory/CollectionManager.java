package com.aldavio.library.object.store.memory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the object collections of an application, one per stored type, and loads or clears them
 * together. Collections are loaded in the order they were added.
 */
public class CollectionManager {

    private final Map<Class, ObjectCollection> collections = new LinkedHashMap<Class, ObjectCollection>();

    private boolean loaded;

    public CollectionManager() {
    }

    /** Registers the collection for the type, replacing an earlier one for the same type. */
    public synchronized void addCollection(Class type, ObjectCollection collection) {
        collections.put(type, collection);
    }

    /** The registered collections, in the order they were added. */
    public synchronized Collection<ObjectCollection> getCollections() {
        return new ArrayList<ObjectCollection>(collections.values());
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    /** Loads all collections and marks the manager loaded. */
    public synchronized void load() throws Exception {
        loadCollections();
        loaded = true;
    }

    /** Loads each registered collection, in the order they were added. */
    protected void loadCollections() throws Exception {
        for (ObjectCollection collection : getCollections()) {
            collection.load();
        }
    }

    /** Empties all collections and marks the manager not loaded. */
    public synchronized void clear() throws Exception {
        for (ObjectCollection collection : getCollections()) {
            collection.clear();
        }
        loaded = false;
    }
}
