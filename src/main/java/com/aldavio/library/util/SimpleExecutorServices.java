package com.aldavio.library.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

/**
 * Runs tasks on or off the Swing event dispatch thread (EDT).
 */
public final class SimpleExecutorServices {

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "SimpleExecutorServices-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    private SimpleExecutorServices() {
    }

    /** Runs the task now when called on the EDT, otherwise queues it on the EDT. */
    public static void runInEDT(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Runs the task on a background thread.
     *
     * @param waitForCompletion true to wait for the task to end; a failure of the task is then
     *        rethrown as a RuntimeException
     */
    public static void runInNonEDT(Runnable runnable, boolean waitForCompletion) {
        if (!waitForCompletion) {
            // A failure goes to the thread's uncaught-exception handler.
            BACKGROUND.execute(runnable);
            return;
        }
        Future<?> future = BACKGROUND.submit(runnable);
        try {
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for " + runnable, e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }
}
