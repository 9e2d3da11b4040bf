package com.amazon.alexa.voice.core.schedulers;

import com.amazon.alexa.voice.core.Scheduler;

/**
 * Runs each task at once on the calling thread.
 */
final class ImmediateScheduler implements Scheduler {
    @Override
    public void schedule(Runnable task) {
        task.run();
    }
}
