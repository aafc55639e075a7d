package com.aldavio.library.util;

/**
 * Thrown when a session or a wait has timed out.
 */
public class TimeOutException extends Exception {

    private static final long serialVersionUID = 1L;

    public TimeOutException(String message) {
        super(message);
    }
}
