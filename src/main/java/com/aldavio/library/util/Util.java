package com.aldavio.library.util;

import com.indigo.utils.Log;
import com.aldavio.library.format.RecordFormatter;
import com.aldavio.library.object.property.Property;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

/**
 * General helpers: argument checks, null-safe equality, status listeners and map-backed
 * properties.
 */
public class Util {

    private static final StatusListener ERROR_STATUS_LISTENER = new AbstractStatusListener() {
        @Override
        public void failed(Object message, Throwable e) {
            Log.error("LogErrorStatusListener", "failed", message == null ? "null message" : message.toString(), e);
        }
    };

    /**
     * @throws IllegalArgumentException if the object is null
     */
    public static void assertNotNull(Object object) {
        assertNotNull(object, "Argument cannot be null");
    }

    /**
     * @throws IllegalArgumentException with the given message if the object is null
     */
    public static void assertNotNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /** Null-safe equality: two nulls are equal. */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** A listener that ignores success and logs failures. */
    public static StatusListener getErrorStatusListener() {
        return ERROR_STATUS_LISTENER;
    }

    /**
     * Writes the records to a delimited text file (UTF-8), one record per line, each line ended by
     * the formatter's record delimiter. An existing file is overwritten.
     *
     * @param filePath the file to write
     * @param records the records, e.g. Maps from field name to value, formatted by the formatter
     * @param formatter turns a record into a line and gives the header row
     * @param recordPrefix text written at the start of every record line, or null for none
     * @param headerPrefix null to write no header row; otherwise the header row is written first,
     *        after this text
     */
    public static void writeFile(String filePath, Collection records, RecordFormatter formatter,
        String recordPrefix, String headerPrefix) throws Exception {
        String recordDelimiter = formatter.getRecordDelimiter();
        Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), StandardCharsets.UTF_8));
        try {
            if (headerPrefix != null) {
                out.write(headerPrefix);
                out.write(formatter.getHeaderRow());
                out.write(recordDelimiter);
            }
            for (Object record : records) {
                if (recordPrefix != null) {
                    out.write(recordPrefix);
                }
                out.write(formatter.format(record));
                out.write(recordDelimiter);
            }
        } finally {
            out.close();
        }
    }

    /**
     * A status listener that does nothing; subclasses override the calls they care about.
     */
    public abstract static class AbstractStatusListener implements StatusListener {

        public void succeeded(Object result) {
        }

        public void failed(Object message, Throwable e) {
        }

        public void status(Object msg) {
        }
    }

    /**
     * A property held in a Map under its name: the target of getValue/setValue is a Map.
     */
    public static class MapProperty extends Property {

        private static final long serialVersionUID = 1L;

        private final Class type;

        /**
         * @param name the map key
         * @param type the type of the values
         */
        public MapProperty(String name, Class type) {
            super(name, Map.class);
            this.type = type;
        }

        /** The type of the values. */
        public Class getType() {
            return type;
        }

        @Override
        public Object getValue(Object target) {
            return target == null ? null : ((Map) target).get(getPropertyName());
        }

        @Override
        public void setValue(Object target, Object value) {
            ((Map) target).put(getPropertyName(), value);
        }
    }
}
