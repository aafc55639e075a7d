package com.aldavio.library.format;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Writes a collection as its elements joined with commas, each element written by the element
 * formatter, and reads such text back into a List. Blank text reads as an empty list; elements
 * are trimmed. In a comma-separated file the record formatter quotes the whole cell.
 */
public class ListFormatter implements Formatter {

    private static final String SEPARATOR = ",";

    private final Formatter elementFormatter;

    public ListFormatter(Formatter elementFormatter) {
        this.elementFormatter = elementFormatter;
    }

    public String format(Object object) throws FormatException {
        if (object == null) {
            return "";
        }
        if (!(object instanceof Collection)) {
            throw new FormatException("Not a list : " + object);
        }
        StringBuilder text = new StringBuilder();
        boolean first = true;
        for (Object element : (Collection<?>) object) {
            if (!first) {
                text.append(SEPARATOR);
            }
            first = false;
            text.append(elementFormatter.format(element));
        }
        return text.toString();
    }

    public Object parse(String text) throws ParseException {
        List<Object> list = new ArrayList<Object>();
        if (text == null || text.trim().length() == 0) {
            return list;
        }
        for (String element : text.split(SEPARATOR, -1)) {
            list.add(elementFormatter.parse(element.trim()));
        }
        return list;
    }
}
