package com.aldavio.library.format;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Formats a record (a Map from field name to value) as one delimited line, and parses such a
 * line back into a Map. A field that holds the field delimiter, a quote or a line break is written
 * in double quotes, with inner quotes doubled, and is read back the same way.
 */
public class RecordFormatter implements Formatter {

    private static final char QUOTE = '"';

    private final FieldFormatter[] fieldFormatters;

    private final String fieldDelimiter;

    private final String recordDelimiter;

    private String headerRow;

    private boolean delimitLastField;

    /**
     * @param fieldFormatters the fields of a record, in column order
     * @param fieldDelimiter the text between fields, for example ","
     * @param recordDelimiter the text that ends a record, for example "\n"
     */
    public RecordFormatter(FieldFormatter[] fieldFormatters, String fieldDelimiter, String recordDelimiter) {
        this.fieldFormatters = fieldFormatters;
        this.fieldDelimiter = fieldDelimiter;
        this.recordDelimiter = recordDelimiter;
    }

    public FieldFormatter[] getFieldFormatters() {
        return fieldFormatters;
    }

    public String getFieldDelimiter() {
        return fieldDelimiter;
    }

    public String getRecordDelimiter() {
        return recordDelimiter;
    }

    public void setHeaderRow(String headerRow) {
        this.headerRow = headerRow;
    }

    /**
     * @return the header row that was set, or else the field names joined with the field
     *         delimiter
     */
    public String getHeaderRow() {
        if (headerRow != null) {
            return headerRow;
        }
        StringBuilder header = new StringBuilder();
        for (int i = 0; i < fieldFormatters.length; i++) {
            if (i > 0) {
                header.append(fieldDelimiter);
            }
            header.append(quote(fieldFormatters[i].getFieldName()));
        }
        return header.toString();
    }

    /**
     * Whether a field delimiter is also written after the last field. Off unless set.
     */
    public void setDelimitLastField(boolean delimitLastField) {
        this.delimitLastField = delimitLastField;
    }

    /**
     * @return the line for the record, without the record delimiter
     */
    public String format(Object record) throws FormatException {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < fieldFormatters.length; i++) {
            if (i > 0) {
                line.append(fieldDelimiter);
            }
            line.append(quote(fieldFormatters[i].format(record)));
        }
        if (delimitLastField && fieldFormatters.length > 0) {
            line.append(fieldDelimiter);
        }
        return line.toString();
    }

    /**
     * @return a Map from field name to parsed value, holding the fields present in the line in
     *         column order; text beyond the last field is ignored
     */
    public Object parse(String line) throws ParseException {
        List<String> values = split(line);
        Map<String, Object> record = new LinkedHashMap<String, Object>();
        int count = Math.min(values.size(), fieldFormatters.length);
        for (int i = 0; i < count; i++) {
            FieldFormatter field = fieldFormatters[i];
            try {
                field.parse(values.get(i), record);
            } catch (ParseException e) {
                throw new ParseException("Field " + field.getFieldName() + " : " + e.getMessage(), i);
            }
        }
        return record;
    }

    private String quote(String value) {
        if (value == null) {
            return "";
        }
        if (value.contains(fieldDelimiter) || value.indexOf(QUOTE) >= 0 || value.indexOf('\n') >= 0
            || value.indexOf('\r') >= 0) {
            return QUOTE + value.replace("\"", "\"\"") + QUOTE;
        }
        return value;
    }

    /** Splits a line at the field delimiters that are outside quotes, removing the quoting. */
    private List<String> split(String line) throws ParseException {
        List<String> values = new ArrayList<String>();
        if (line == null) {
            return values;
        }
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == QUOTE && i + 1 < line.length() && line.charAt(i + 1) == QUOTE) {
                    value.append(QUOTE);
                    i += 2;
                } else if (c == QUOTE) {
                    quoted = false;
                    i++;
                } else {
                    value.append(c);
                    i++;
                }
            } else if (c == QUOTE) {
                quoted = true;
                i++;
            } else if (line.startsWith(fieldDelimiter, i)) {
                values.add(value.toString());
                value.setLength(0);
                i += fieldDelimiter.length();
            } else {
                value.append(c);
                i++;
            }
        }
        if (quoted) {
            throw new ParseException("Unclosed quote in line : " + line, line.length());
        }
        values.add(value.toString());
        return values;
    }
}
