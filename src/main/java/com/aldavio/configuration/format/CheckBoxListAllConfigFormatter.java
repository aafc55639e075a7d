/*
 * Parses text into a CheckBoxListAllConfigBean: the exact text All marks everything selected,
 * while any other text is read as a bracketed comma-separated list, and format simply uses
 * toString.
 */
package com.aldavio.configuration.format;

import com.aldavio.configuration.data.CheckBoxListAllConfigBean;
import com.aldavio.library.format.FormatException;
import com.aldavio.library.format.Formatter;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * Formatter for {@link CheckBoxListAllConfigBean}.
 *
 *
 */
public class CheckBoxListAllConfigFormatter implements Formatter
{
    @Override
    public String format(Object object) throws FormatException
    {
        return object.toString();
    }

    public Object parse(String text) throws ParseException
    {
        ArrayList<String> list = new ArrayList<String>();
        boolean allSelected = false;

        // Matching is case-sensitive, and the list then holds the literal All.
        if (text.equals("All"))
        {
            list.add(text);
            allSelected = true;
        }
        else
        {
            // Drops the first and last characters, so "[a,b]" yields entries a and b; spaces are
            // kept and the text needs at least two characters.
            text = text.substring(1, text.length()-1);
            String[] values = text.split(",");

            for (String value : values)
                list.add(value);
        }

        return new CheckBoxListAllConfigBean(allSelected, list);
    }
}
