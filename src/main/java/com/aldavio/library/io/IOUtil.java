package com.aldavio.library.io;

import com.aldavio.library.format.RecordFormatter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * File reading helpers.
 */
public final class IOUtil {

    private IOUtil() {
    }

    /**
     * Reads a delimited text file (UTF-8) of records. Records end at the formatter's record
     * delimiter, except inside double quotes, so a quoted field may span lines. A "\r" left before
     * a "\n" delimiter is dropped, and blank records are skipped.
     *
     * @param hasHeaderRow true to skip the first record, the header row
     * @return the parsed records in file order; with the library formatters each is a Map from
     *         field name to value
     * @throws ParseException naming the line of a record that cannot be parsed
     */
    public static Collection<?> readFile(String filePath, RecordFormatter formatter, boolean hasHeaderRow)
        throws Exception {
        String content = new String(Files.readAllBytes(new File(filePath).toPath()), StandardCharsets.UTF_8);
        if (content.length() > 0 && content.charAt(0) == '\uFEFF') {
            content = content.substring(1);
        }
        String delimiter = formatter.getRecordDelimiter();
        List<Object> records = new ArrayList<Object>();
        boolean headerSkipped = !hasHeaderRow;
        boolean quoted = false;
        int line = 1;
        int recordLine = 1;
        int start = 0;
        int i = 0;
        while (i <= content.length()) {
            boolean atEnd = i == content.length();
            if (!atEnd && content.charAt(i) == '"') {
                quoted = !quoted;
            }
            if (atEnd || (!quoted && content.startsWith(delimiter, i))) {
                String record = content.substring(start, i);
                if (record.endsWith("\r") && delimiter.startsWith("\n")) {
                    record = record.substring(0, record.length() - 1);
                }
                if (!headerSkipped) {
                    headerSkipped = true;
                } else if (record.trim().length() > 0) {
                    try {
                        records.add(formatter.parse(record));
                    } catch (ParseException e) {
                        throw new ParseException("Line " + recordLine + " of " + filePath + " : " + e.getMessage(), recordLine);
                    }
                }
                if (atEnd) {
                    break;
                }
                line += countLines(delimiter);
                i += delimiter.length();
                start = i;
                recordLine = line;
                continue;
            }
            if (content.charAt(i) == '\n') {
                line++;
            }
            i++;
        }
        return records;
    }

    private static int countLines(String text) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                n++;
            }
        }
        return n;
    }
}
