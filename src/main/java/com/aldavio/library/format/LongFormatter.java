package com.aldavio.library.format;

/**
 * Reads and writes Long values; blank text reads as null.
 */
public class LongFormatter extends NumberFormatter {

    @Override
    protected Object parseNumber(String text) {
        return Long.valueOf(text);
    }

    @Override
    protected String getTypeName() {
        return "long";
    }
}
