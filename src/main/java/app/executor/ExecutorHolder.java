package app.executor;

import java.util.concurrent.Executors;

public final class ExecutorHolder {
    public static volatile ExecutorHolder instance;
    public final Object lock;

    // Mode 1 creates its own lock and worker pool; any other mode wraps a mode-1 holder
    public ExecutorHolder(int mode) {
        if (mode == 1) {
            lock = new Object();
            // The pool is created here but no reference to it is kept in this class.
            Executors.newFixedThreadPool(4, new WorkerThreadFactory());
        } else {
            // The nested holder is built with mode 1, so the recursion stops after one level.
            lock = new ExecutorHolder(1);
        }
    }
}
