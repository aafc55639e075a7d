package com.aldavio.library.util;

/**
 * Told how an asynchronous operation ended, and of progress on the way.
 */
public interface StatusListener {

    /** The operation finished; result is what it produced (may be null). */
    void succeeded(Object result);

    /** The operation failed; message describes the failure (usually a String). */
    void failed(Object message, Throwable e);

    /** A progress or state message. */
    void status(Object msg);
}
