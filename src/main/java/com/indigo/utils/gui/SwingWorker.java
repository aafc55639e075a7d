package com.indigo.utils.gui;

import javax.swing.SwingUtilities;

/**
 * Runs a piece of work off the event dispatch thread. {@link #start()} runs {@link #construct()}
 * on a new background thread; when it returns, {@link #finished()} is called on the event
 * dispatch thread, where {@link #get()} gives the value construct returned.
 */
public abstract class SwingWorker {

    private Object value;

    private Thread thread;

    private boolean done;

    public SwingWorker() {
    }

    /** The work to do on the background thread; its return value is kept for {@link #get()}. */
    public abstract Object construct();

    /** Called on the event dispatch thread after {@link #construct()} returned. Does nothing here. */
    public void finished() {
    }

    /** Starts the background thread. */
    public void start() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                try {
                    result = construct();
                } finally {
                    setDone(result);
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        finished();
                    }
                });
            }
        }, getClass().getName());
        synchronized (this) {
            thread = t;
        }
        t.start();
    }

    /**
     * Waits for {@link #construct()} to finish and returns its value; returns null when the
     * waiting thread is interrupted.
     */
    public Object get() {
        synchronized (this) {
            while (!done) {
                if (thread == null && !done) {
                    return null;
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return value;
        }
    }

    private synchronized void setDone(Object result) {
        value = result;
        done = true;
        thread = null;
        notifyAll();
    }
}
