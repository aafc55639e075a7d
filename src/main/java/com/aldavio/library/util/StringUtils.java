package com.aldavio.library.util;

/**
 * Small string helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** True for null or "". */
    public static boolean nullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** True for a null or empty array. */
    public static boolean nullOrEmpty(String[] array) {
        return array == null || array.length == 0;
    }

    public static boolean notNullOrEmpty(String s) {
        return !nullOrEmpty(s);
    }

    public static boolean notNullOrEmpty(String[] array) {
        return !nullOrEmpty(array);
    }

    /**
     * Turns plain text into an HTML text whose lines are at most lineLength characters long where
     * possible, e.g. for a tool tip. Lines break at spaces; a word longer than lineLength gets a
     * line of its own. Existing line breaks are kept, and &amp;, &lt; and &gt; are escaped.
     *
     * @return "&lt;html&gt;line1&lt;br&gt;line2...&lt;/html&gt;", or the text itself when it is null
     */
    public static String createMultilineText(String text, int lineLength) {
        if (text == null) {
            return null;
        }
        StringBuilder html = new StringBuilder("<html>");
        String[] paragraphs = text.split("\r\n|\r|\n", -1);
        for (int p = 0; p < paragraphs.length; p++) {
            if (p > 0) {
                html.append("<br>");
            }
            int lineChars = 0;
            for (String word : paragraphs[p].split(" ")) {
                if (word.length() == 0) {
                    continue;
                }
                if (lineChars > 0) {
                    if (lineLength > 0 && lineChars + 1 + word.length() > lineLength) {
                        html.append("<br>");
                        lineChars = 0;
                    } else {
                        html.append(' ');
                        lineChars++;
                    }
                }
                html.append(escape(word));
                lineChars += word.length();
            }
        }
        return html.append("</html>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
