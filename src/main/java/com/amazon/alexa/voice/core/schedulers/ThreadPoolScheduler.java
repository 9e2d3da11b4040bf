package com.amazon.alexa.voice.core.schedulers;

import com.amazon.alexa.voice.core.Scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on a pool of up to {@code maxThreads} daemon threads; idle threads end after a minute.
 * With {@link Integer#MAX_VALUE} every task that finds no idle thread gets a new one, as blocking
 * I/O needs.
 */
final class ThreadPoolScheduler implements Scheduler {
    private static final long KEEP_ALIVE_SECONDS = 60;

    private final ExecutorService mExecutor;

    ThreadPoolScheduler(int maxThreads) {
        final ThreadFactory threadFactory = new NamedDaemonThreadFactory("voice-io-");
        if (maxThreads == Integer.MAX_VALUE) {
            mExecutor = new ThreadPoolExecutor(0, maxThreads, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>(), threadFactory);
        } else {
            final ThreadPoolExecutor executor = new ThreadPoolExecutor(maxThreads, maxThreads,
                    KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
            executor.allowCoreThreadTimeOut(true);
            mExecutor = executor;
        }
    }

    @Override
    public void schedule(Runnable task) {
        mExecutor.execute(task);
    }

    /**
     * Makes daemon threads named with a prefix and a running number.
     */
    static final class NamedDaemonThreadFactory implements ThreadFactory {
        private final String mPrefix;
        private final AtomicInteger mCount = new AtomicInteger();

        NamedDaemonThreadFactory(String prefix) {
            mPrefix = prefix;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            final Thread thread = new Thread(runnable, mPrefix + mCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
