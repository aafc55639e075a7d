package com.aldavio.library.format;

/**
 * Reads and writes Integer values; blank text reads as null.
 */
public class IntegerFormatter extends NumberFormatter {

    @Override
    protected Object parseNumber(String text) {
        return Integer.valueOf(text);
    }

    @Override
    protected String getTypeName() {
        return "integer";
    }
}
