package com.aldavio.library.format;

import java.text.ParseException;

/**
 * Writes a Boolean as "true" or "false" (null gives ""). Reads "true" or "false" in any case;
 * blank text reads as null.
 */
public class BooleanFormatter implements Formatter {

    /** A shared instance; the formatter holds no state. */
    public static final BooleanFormatter DEFAULT = new BooleanFormatter();

    public String format(Object object) throws FormatException {
        return object == null ? "" : object.toString();
    }

    public Object parse(String text) throws ParseException {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        String value = text.trim();
        if ("true".equalsIgnoreCase(value)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(value)) {
            return Boolean.FALSE;
        }
        throw new ParseException("Not a valid boolean : " + text, 0);
    }
}
