package com.amazon.alexa.voice.core;

/**
 * Runs tasks on a thread of its choosing; see {@code schedulers.Schedulers} for the standard ones.
 */
public interface Scheduler {
    /**
     * Runs {@code task} on this scheduler's thread(s).
     *
     * @param task the task to run
     */
    void schedule(Runnable task);
}
