package com.aldavio.library.format;

/**
 * Reads and writes Double values; blank text reads as null.
 */
public class DoubleFormatter extends NumberFormatter {

    @Override
    protected Object parseNumber(String text) {
        return Double.valueOf(text);
    }

    @Override
    protected String getTypeName() {
        return "double";
    }
}
