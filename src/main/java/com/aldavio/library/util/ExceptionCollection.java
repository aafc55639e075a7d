package com.aldavio.library.util;

import com.aldavio.library.event.ErrorObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the failures of a batch so that they can be thrown or returned together.
 */
public class ExceptionCollection extends Exception {

    private static final long serialVersionUID = 1L;

    private final List<ErrorObject<Exception>> exceptions = new ArrayList<ErrorObject<Exception>>();

    public ExceptionCollection() {
        super();
    }

    public synchronized void addException(ErrorObject errorObject) {
        exceptions.add(errorObject);
    }

    public synchronized boolean hasException() {
        return !exceptions.isEmpty();
    }

    /** The collected failures, in the order they were added. */
    public synchronized List<ErrorObject<Exception>> getExceptions() {
        return new ArrayList<ErrorObject<Exception>>(exceptions);
    }

    /** The number of failures followed by each failure's message, one per line. */
    @Override
    public synchronized String getMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append(exceptions.size()).append(" exception(s)");
        for (ErrorObject<Exception> e : exceptions) {
            sb.append('\n').append(e.getObject());
        }
        return sb.toString();
    }
}
