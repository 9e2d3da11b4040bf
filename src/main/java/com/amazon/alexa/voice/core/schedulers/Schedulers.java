package com.amazon.alexa.voice.core.schedulers;

import android.os.Looper;

import com.amazon.alexa.voice.core.Factory;
import com.amazon.alexa.voice.core.Scheduler;
import com.amazon.alexa.voice.core.internal.util.Preconditions;

/**
 * Static factory methods for retrieving standard {@link Scheduler} implementations. Hooks can be set to override the default scheduler implementations.
 */
public final class Schedulers {

    static class ResettableLazy<T> {
        private final Factory<T> defaultFactory;
        private Factory<T> hook;
        private T value;

        public ResettableLazy(Factory<T> factory) {
            this.defaultFactory = factory;
        }

        /**
         * A null factory means the default factory is used again.
         */
        public synchronized void setHook(Factory<T> factory) {
            this.hook = factory;
            // Clearing the cached value makes the next getOrCreate build from the new factory. The
            // replaced instance is not shut down here, and callers that already hold it keep using
            // it.
            this.value = null;
        }

        /**
         * Synchronized so that concurrent first calls create only one instance, which is then
         * cached until setHook runs again. A hook, when set, is used instead of the default
         * factory.
         */
        public synchronized T getOrCreate() {
            if (this.value == null) {
                this.value = (this.hook != null ? this.hook : this.defaultFactory).create();
                // A factory must never return null.
                Preconditions.notNull(this.value, "value == null");
            }
            return this.value;
        }
    }

    private static final ResettableLazy<Scheduler> ioScheduler = new ResettableLazy<>(new Factory<Scheduler>() {
        public Scheduler create() {
            return new ThreadPoolScheduler(Integer.MAX_VALUE);
        }
    });
    private static final ResettableLazy<Scheduler> mainScheduler = new ResettableLazy<>(new Factory<Scheduler>() {
        public Scheduler create() {
            return new HandlerScheduler(Looper.getMainLooper());
        }
    });
    private static final ResettableLazy<Scheduler> immediateScheduler = new ResettableLazy<>(new Factory<Scheduler>() {
        public Scheduler create() {
            return new ImmediateScheduler();
        }
    });
    private static final ResettableLazy<Scheduler> serialScheduler = new ResettableLazy<>(new Factory<Scheduler>() {
        public Scheduler create() {
            return new SingleThreadScheduler();
        }
    });

    private Schedulers() {
        // Throws so that even a reflective call cannot create an instance.
        throw new IllegalStateException("No instances!");
    }

    /**
     * Get a {@link Scheduler} that does not run tasks asynchronously or send them to another thread.
     *
     * @return an immediate {@link Scheduler}
     */
    public static Scheduler immediate() {
        return immediateScheduler.getOrCreate();
    }

    /**
     * Get a {@link Scheduler} intended for I/O-bound work.
     *
     * @return a {@link Scheduler}
     */
    public static Scheduler io() {
        return ioScheduler.getOrCreate();
    }

    /**
     * Get a {@link Scheduler} that will post tasks to the main Android application thread's {@link android.os.MessageQueue}.
     *
     * @return a {@link Scheduler}
     */
    public static Scheduler main() {
        return mainScheduler.getOrCreate();
    }

    /**
     * Reset the hooks.
     */
    public static void reset() {
        // Each cached scheduler is also discarded, so the next call to each getter creates a fresh
        // default instance.
        ioScheduler.setHook(null);
        mainScheduler.setHook(null);
        immediateScheduler.setHook(null);
        serialScheduler.setHook(null);
    }

    /**
     * Get a {@link Scheduler} that runs tasks on a single thread.
     *
     * @return a {@link Scheduler}
     */
    public static Scheduler serial() {
        return serialScheduler.getOrCreate();
    }

    public static void setImmediateSchedulerHook(Factory<Scheduler> factory) {
        immediateScheduler.setHook(factory);
    }

    public static void setIoSchedulerHook(Factory<Scheduler> factory) {
        ioScheduler.setHook(factory);
    }

    public static void setMainSchedulerHook(Factory<Scheduler> factory) {
        mainScheduler.setHook(factory);
    }

    public static void setSerialSchedulerHook(Factory<Scheduler> factory) {
        serialScheduler.setHook(factory);
    }
}
