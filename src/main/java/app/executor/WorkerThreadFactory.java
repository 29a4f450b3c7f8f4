package app.executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each worker thread and makes it a daemon, so idle workers never keep the process alive.
 */
public final class WorkerThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "scan-worker-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
