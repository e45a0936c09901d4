/*
 * Serializes tasks through a queue guarded by this object's lock.
 */
package app.appcompat;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

import app.worker.InstallTask;

/**
 * Runs the tasks handed to it one at a time, in order, each on a new thread. Every task is wrapped
 * in an InstallTask whose cleanup branch calls release() when the task ends, which starts the next.
 */
public final class CleanupRunner implements Executor {
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private Runnable active;

    /**
     * Both methods are synchronized, so queueing a task and starting the next never interleave; a
     * task queued while none is active starts at once.
     */
    @Override
    public synchronized void execute(Runnable runnable) {
        // Any InstallTask kind above 6 is the cleanup branch.
        tasks.add(new InstallTask(this, 7, runnable));
        if (active == null) {
            release();
        }
    }

    /**
     * An empty queue leaves active null, which lets the next execute start its task directly.
     */
    public synchronized void release() {
        active = tasks.poll();
        if (active != null) {
            new Thread(active).start();
        }
    }
}
