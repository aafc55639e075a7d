package com.aldavio.library.format;

import com.aldavio.library.object.property.Property;

import java.text.ParseException;

/**
 * Formats one property of a record (for example one key of a row Map) with a value formatter.
 * The type is 1 for a required property, which must have a value when written, and 2 for an
 * optional one.
 */
public class PropertyFormatter {

    private static final int REQUIRED = 1;

    private final Property property;

    private final int type;

    private final Formatter formatter;

    /**
     * @param property the property read from and written to the record
     * @param type 1 = required, 2 = not required
     * @param formatter the formatter of the property value
     */
    public PropertyFormatter(Property property, int type, Formatter formatter) {
        this.property = property;
        this.type = type;
        this.formatter = formatter;
    }

    /**
     * @return the text of the property value of the record
     * @throws FormatException if a required property has no value
     */
    public String format(Object record) throws FormatException {
        Object value = property.getValue(record);
        if (value == null && type == REQUIRED) {
            throw new FormatException("Required field " + property.getPropertyName() + " has no value");
        }
        return formatter.format(value);
    }

    /**
     * Parses the text and sets the value on the record.
     */
    public void parse(String text, Object record) throws ParseException {
        property.setValue(record, formatter.parse(text));
    }
}
