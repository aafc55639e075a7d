package com.aldavio.library.util;

/**
 * Lets a thread wait for an asynchronous operation: {@link #block()} returns once
 * {@link #succeeded(Object)} or {@link #failed(Object, Throwable)} has been called.
 * <p>
 * With a delegate, every call is passed on to it first, and the delegate handles a failure:
 * block() then returns normally. Without a delegate, block() throws the failure.
 */
public class BlockingStatusListener implements StatusListener {

    private final StatusListener delegate;

    private boolean done;

    private Object failureMessage;

    private Throwable failure;

    private boolean failed;

    public BlockingStatusListener() {
        this(null);
    }

    public BlockingStatusListener(StatusListener delegate) {
        this.delegate = delegate;
    }

    public void succeeded(Object result) {
        if (delegate != null) {
            delegate.succeeded(result);
        }
        finish(false, null, null);
    }

    public void failed(Object message, Throwable e) {
        if (delegate != null) {
            delegate.failed(message, e);
        }
        finish(true, message, e);
    }

    public void status(Object msg) {
        if (delegate != null) {
            delegate.status(msg);
        }
    }

    private synchronized void finish(boolean isFailure, Object message, Throwable e) {
        failed = isFailure;
        failureMessage = message;
        failure = e;
        done = true;
        notifyAll();
    }

    /**
     * Waits until the operation has succeeded or failed.
     *
     * @throws Exception the failure, when there is no delegate to hand it to
     */
    public synchronized void block() throws Exception {
        while (!done) {
            wait();
        }
        if (failed && delegate == null) {
            if (failure instanceof Exception) {
                throw (Exception) failure;
            }
            throw new Exception(String.valueOf(failureMessage), failure);
        }
    }
}
