package com.amazon.alexa.voice.core.schedulers;

import com.amazon.alexa.voice.core.Scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks one after another, in the order given, on one daemon thread.
 */
final class SingleThreadScheduler implements Scheduler {
    private final ExecutorService mExecutor =
            Executors.newSingleThreadExecutor(new ThreadPoolScheduler.NamedDaemonThreadFactory("voice-serial-"));

    @Override
    public void schedule(Runnable task) {
        mExecutor.execute(task);
    }
}
