package com.aldavio.library.format;

import java.text.ParseException;

/**
 * Turns a value into text and text back into a value, for example one cell of a CSV file.
 */
public interface Formatter {

    /**
     * @return the text form of the value
     * @throws FormatException if the value cannot be written
     */
    String format(Object object) throws FormatException;

    /**
     * @return the value read from the text
     * @throws ParseException if the text does not hold a valid value
     */
    Object parse(String text) throws ParseException;
}
