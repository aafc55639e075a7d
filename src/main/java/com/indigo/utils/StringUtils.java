package com.indigo.utils;

/**
 * Small string checks shared by the configuration code.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** @return true when the string is null or has no characters */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** @return true when the string is null, empty or only white space */
    public static boolean isNullOrWhitespace(String s) {
        return s == null || s.trim().length() == 0;
    }
}
