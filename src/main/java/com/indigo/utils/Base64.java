package com.indigo.utils;

import java.nio.charset.StandardCharsets;

/**
 * Standard Base64 encoding. Decoding accepts line breaks in the text.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * @throws IllegalArgumentException when the text is not Base64
     */
    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text.trim());
    }

    /** Decodes the text and reads the bytes as UTF-8. */
    public static String decodeString(String text) {
        return new String(decode(text), StandardCharsets.UTF_8);
    }
}
