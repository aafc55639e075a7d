package com.aldavio.library.object;

/**
 * Gives the key under which an object is stored.
 */
public interface ObjectKeyProvider {

    Object getKey(Object obj);
}
