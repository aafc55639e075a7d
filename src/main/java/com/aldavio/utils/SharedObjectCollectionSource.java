/*
 * Hands out one process-wide shared object collection, created on the first request; the getter is
 * synchronized, so concurrent first callers all receive the same instance.
 */
package com.aldavio.utils;

import java.io.Serializable;

/**
 * Gives the server's single shared object collection, creating it on first use.
 */
public class SharedObjectCollectionSource {

    private static ISharedObjectCollection sharedObjectCollection;

    private SharedObjectCollectionSource() {
    }

    public static synchronized ISharedObjectCollection getSharedObjectCollection() {
        if (sharedObjectCollection == null) {
            sharedObjectCollection = new SharedObjectCollection();
        }
        return sharedObjectCollection;
    }

    /**
     * Private, so the getter is the only way to obtain an instance.
     */
    private static final class SharedObjectCollection implements ISharedObjectCollection, Serializable {
        private static final long serialVersionUID = 1L;
    }
}
