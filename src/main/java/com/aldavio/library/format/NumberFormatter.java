package com.aldavio.library.format;

import java.text.ParseException;

/**
 * Base of the number formatters: a value is written as its toString() text (null gives ""),
 * blank text reads as null, and other text is parsed by the subclass.
 */
abstract class NumberFormatter implements Formatter {

    public String format(Object object) throws FormatException {
        return object == null ? "" : object.toString();
    }

    public Object parse(String text) throws ParseException {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        try {
            return parseNumber(text.trim());
        } catch (NumberFormatException e) {
            throw new ParseException("Not a valid " + getTypeName() + " : " + text, 0);
        }
    }

    /** @throws NumberFormatException if the text is not a number of this type */
    protected abstract Object parseNumber(String text);

    /** The type name used in parse error messages. */
    protected abstract String getTypeName();
}
