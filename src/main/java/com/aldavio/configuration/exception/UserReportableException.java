/*
 * Checked exception for errors shown to users; the cause-only constructor takes its message from
 * the deepest throwable in the cause chain.
 */
package com.aldavio.configuration.exception;

//This is a general Configuration Exception.

public class UserReportableException extends Exception
{
    private static final long serialVersionUID = -4565741928817984139L;

	public UserReportableException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public UserReportableException(String message)
    {
        super(message);
    }

    public UserReportableException(Throwable cause)
    {
        this(getInnerMessage(cause), cause);
    }

    public static String getInnerMessage(Throwable cause)
    {
        Throwable c = cause;

        // Follows getCause to the root, so A caused by B caused by nothing yields B's message;
        // cause must not be null.
        while (cause != null)
        {
            c = cause;
            cause = cause.getCause();
        }

        return c.getMessage();
    }
}
