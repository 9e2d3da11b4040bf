package com.amazon.alexa.voice.core.schedulers;

import android.os.Handler;
import android.os.Looper;

import com.amazon.alexa.voice.core.Scheduler;

/**
 * Posts tasks to a {@link Looper}'s message queue, e.g. the main thread's.
 */
final class HandlerScheduler implements Scheduler {
    private final Handler mHandler;

    HandlerScheduler(Looper looper) {
        mHandler = new Handler(looper);
    }

    @Override
    public void schedule(Runnable task) {
        mHandler.post(task);
    }
}
