package com.indigo.utils;

import java.util.LinkedList;

/**
 * A run queue: one worker thread runs the enqueued tasks one after the other, in the order
 * they were added, so the caller that enqueues is not held up.
 */
public class RQueue {

    private final LinkedList<Runnable> tasks = new LinkedList<>();

    private Thread worker;

    private boolean running;

    public RQueue() {
    }

    /** Starts the worker thread. */
    public synchronized void start() {
        if (worker != null) {
            return;
        }
        running = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                work();
            }
        }, "RQueue");
        worker.setDaemon(true);
        worker.start();
    }

    /** Adds a task at the end of the queue. */
    public synchronized void enqueue(Runnable task) {
        tasks.addLast(task);
        notifyAll();
    }

    /**
     * Stops the worker once the task it is running is done; tasks still queued are dropped.
     */
    public void shutdown() throws InterruptedException {
        Thread t;
        synchronized (this) {
            running = false;
            tasks.clear();
            notifyAll();
            t = worker;
            worker = null;
        }
        if (t != null && t != Thread.currentThread()) {
            t.join(5000);
        }
    }

    private void work() {
        while (true) {
            Runnable task;
            synchronized (this) {
                while (running && tasks.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!running) {
                    return;
                }
                task = tasks.removeFirst();
            }
            try {
                task.run();
            } catch (Throwable t) {
                Log.error(RQueue.class.getName(), "run", "Task failed", t);
            }
        }
    }
}
