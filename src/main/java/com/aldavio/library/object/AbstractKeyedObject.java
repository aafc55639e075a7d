package com.aldavio.library.object;

/**
 * An object identified by its key: two keyed objects of the same class are equal when their keys
 * are equal.
 */
public abstract class AbstractKeyedObject {

    public abstract Object getKey();

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        Object key = getKey();
        Object otherKey = ((AbstractKeyedObject) obj).getKey();
        return key == null ? otherKey == null : key.equals(otherKey);
    }

    @Override
    public int hashCode() {
        Object key = getKey();
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(getKey());
    }
}
