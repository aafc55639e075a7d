package com.aldavio.library.format;

import java.text.ParseException;

/**
 * One named field of a record: its name (the column header) and the formatter of its value.
 */
public class FieldFormatter {

    private final String fieldName;

    private final PropertyFormatter propertyFormatter;

    public FieldFormatter(String fieldName, PropertyFormatter propertyFormatter) {
        this.fieldName = fieldName;
        this.propertyFormatter = propertyFormatter;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** @return the text of this field of the record */
    public String format(Object record) throws FormatException {
        return propertyFormatter.format(record);
    }

    /** Parses the text of this field into the record. */
    public void parse(String text, Object record) throws ParseException {
        propertyFormatter.parse(text, record);
    }
}
