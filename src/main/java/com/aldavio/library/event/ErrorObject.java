package com.aldavio.library.event;

import java.io.Serializable;

/**
 * A failure as a value: a message (usually a String) and the throwable behind it. It is sent back
 * to remote callers in place of a result, and collected by ExceptionCollection.
 */
public class ErrorObject<T extends Throwable> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object object;

    private final T throwable;

    public ErrorObject(Object object, T throwable) {
        this.object = object;
        this.throwable = throwable;
    }

    /** The message; usually a String. */
    public Object getObject() {
        return object;
    }

    public T getThrowable() {
        return throwable;
    }

    @Override
    public String toString() {
        return String.valueOf(object) + (throwable != null ? " (" + throwable + ")" : "");
    }
}
