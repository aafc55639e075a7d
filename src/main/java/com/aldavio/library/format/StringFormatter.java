package com.aldavio.library.format;

import java.text.ParseException;

/**
 * Writes a value as its toString() text (null gives ""), and reads text back unchanged.
 */
public class StringFormatter implements Formatter {

    /** A shared instance; the formatter holds no state. */
    public static final StringFormatter DEFAULT = new StringFormatter();

    public String format(Object object) throws FormatException {
        return object == null ? "" : object.toString();
    }

    public Object parse(String text) throws ParseException {
        return text;
    }
}
