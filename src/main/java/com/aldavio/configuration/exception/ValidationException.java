package com.aldavio.configuration.exception;

/**
 * Thrown when a value or a config description fails validation; the message tells the user what
 * is wrong.
 */
public class ValidationException extends Exception
{
    private static final long serialVersionUID = 0L;

    public ValidationException(String message)
    {
        super(message);
    }
}
