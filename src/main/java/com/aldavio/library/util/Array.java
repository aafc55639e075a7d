/*
 * Copies an Object array and compares instances element by element in order, so equal contents
 * give equal hash codes.
 */
package com.aldavio.library.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A fixed list of elements with value equality, used as a composite key.
 */
public class Array implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object[] elements;

    public Array(Object[] elements) {
        // The copy stops later writes to the caller's array from changing a stored key's hash; the
        // elements themselves stay shared.
        this.elements = elements.clone();
    }

    public int length() {
        return elements.length;
    }

    public Object get(int index) {
        return elements[index];
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Array && Arrays.equals(elements, ((Array) obj).elements);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(elements);
    }

    @Override
    public String toString() {
        return Arrays.toString(elements);
    }
}
