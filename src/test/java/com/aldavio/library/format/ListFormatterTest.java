package com.aldavio.library.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A list written by ListFormatter reads back as the same list, also when it begins with empty elements.
 */
class ListFormatterTest {

    @Test
    void aListWithLeadingEmptyElementsReadsBackTheSame() throws Exception {
        ListFormatter formatter = new ListFormatter(StringFormatter.DEFAULT);
        List<String> list = List.of("", "", "Sales");

        String text = formatter.format(list);

        assertEquals(",,Sales", text);
        assertEquals(list, formatter.parse(text));
    }
}
