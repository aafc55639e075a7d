package com.aldavio.library.format;

/**
 * Thrown when a value cannot be formatted. It is unchecked, so formatting code without a throws
 * clause can raise it.
 */
public class FormatException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FormatException(String message) {
        super(message);
    }
}
