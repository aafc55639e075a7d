package com.aldavio.library.object.store.memory;

import com.aldavio.library.object.ObjectKeyProvider;
import com.aldavio.library.object.property.Property;
import com.aldavio.library.util.StatusListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An in-memory store of objects under a primary key, with optional secondary indexes
 * ({@link OneToManyIndex}). The key of an object comes from an {@link ObjectKeyProvider} or from
 * a key {@link Property}. Subclasses say how the collection is filled ({@link #load()}) and may
 * choose the store map ({@link #createStore()}, called by the constructor).
 */
public abstract class ObjectCollection {

    private final CollectionManager collectionManager;

    private final ObjectKeyProvider keyProvider;

    private final Map store;

    private final List<OneToManyIndex> indexes = new ArrayList<OneToManyIndex>();

    public ObjectCollection(CollectionManager collectionManager, ObjectKeyProvider keyProvider) {
        this.collectionManager = collectionManager;
        this.keyProvider = keyProvider;
        this.store = createStore();
    }

    public ObjectCollection(CollectionManager collectionManager, final Property keyProperty) {
        this(collectionManager, new ObjectKeyProvider() {
            public Object getKey(Object obj) {
                return keyProperty.getValue(obj);
            }
        });
    }

    /** The map that stores key to object; a LinkedHashMap unless a subclass chooses otherwise. */
    protected Map createStore() {
        return new LinkedHashMap();
    }

    /** Fills the collection. */
    public abstract void load() throws Exception;

    /** Adds an index and files the objects already stored in it. */
    public synchronized void addIndex(OneToManyIndex index) {
        indexes.add(index);
        for (Object object : store.values()) {
            index.add(object);
        }
    }

    /**
     * Stores the object under its key, replacing any object stored under the same key. The
     * listener is told the object on success, or the failure.
     */
    public synchronized void add(Object object, StatusListener statusListener) {
        try {
            Object key = keyProvider.getKey(object);
            Object old = store.put(key, object);
            if (old != null) {
                for (OneToManyIndex index : indexes) {
                    index.remove(old);
                }
            }
            for (OneToManyIndex index : indexes) {
                index.add(object);
            }
        } catch (Exception e) {
            if (statusListener != null) {
                statusListener.failed("Failed adding " + object + ": " + e.getMessage(), e);
            }
            return;
        }
        if (statusListener != null) {
            statusListener.succeeded(object);
        }
    }

    /**
     * Removes the object stored under the key. The listener is told the removed object, or a
     * failure when nothing is stored under the key.
     */
    public synchronized void remove(Object key, StatusListener statusListener) {
        Object removed;
        try {
            if (!store.containsKey(key)) {
                throw new IllegalArgumentException("No object stored under key " + key);
            }
            removed = store.remove(key);
            for (OneToManyIndex index : indexes) {
                index.remove(removed);
            }
        } catch (Exception e) {
            if (statusListener != null) {
                statusListener.failed("Failed removing " + key + ": " + e.getMessage(), e);
            }
            return;
        }
        if (statusListener != null) {
            statusListener.succeeded(removed);
        }
    }

    /** The object stored under the key, or null; typed as the caller's variable. */
    public synchronized <T> T lookupByKey(Object key) {
        return (T) store.get(key);
    }

    public synchronized boolean isEmpty() {
        return store.isEmpty();
    }

    /** A copy of the stored objects, in store order. */
    public synchronized Collection values() {
        return new ArrayList(store.values());
    }

    /** Iterates over a copy of the stored objects, in store order. */
    public Iterator iterator() {
        return values().iterator();
    }

    /** The live store map. */
    public Map getStore() {
        return store;
    }

    public CollectionManager getCollectionManager() {
        return collectionManager;
    }

    /** Removes every object from the store and the indexes. */
    public synchronized void clear() {
        store.clear();
        for (OneToManyIndex index : indexes) {
            index.clear();
        }
    }
}
