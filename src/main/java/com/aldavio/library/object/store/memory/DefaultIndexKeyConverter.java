package com.aldavio.library.object.store.memory;

import com.aldavio.library.util.Array;

/**
 * Turns an indexed property value into the key an index files it under. Values are used as they
 * are, except that an Object[] becomes an {@link Array}, so equal arrays give equal keys.
 */
public class DefaultIndexKeyConverter {

    private static final DefaultIndexKeyConverter INSTANCE = new DefaultIndexKeyConverter();

    protected DefaultIndexKeyConverter() {
    }

    public static DefaultIndexKeyConverter getInstance() {
        return INSTANCE;
    }

    public Object convert(Object value) {
        if (value instanceof Object[]) {
            return new Array((Object[]) value);
        }
        return value;
    }
}
