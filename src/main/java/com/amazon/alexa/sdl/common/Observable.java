package com.amazon.alexa.sdl.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A value that observers can follow. Subscriptions are keyed: subscribing again with the same key replaces the
 * earlier subscription. {@link #subscribe} delivers nothing at once; {@link #subscribePast} also delivers the last
 * value fired. Observers are called on the thread that fires.
 *
 * @param <T> type of the observed value.
 */
public class Observable<T> {

    /**
     * Receives each value fired on an {@link Observable}.
     *
     * @param <T> type of the observed value.
     */
    public interface OnObserved<T> {
        /**
         * Called with each value fired.
         *
         * @param data the value fired.
         */
        void notifyOf(T data);
    }

    private final Map<Object, OnObserved<T>> mObservers = new LinkedHashMap<>();
    private volatile T mLastDataFired;

    /**
     * @param initial the value {@link #getLastDataFired()} returns before anything is fired.
     */
    public Observable(T initial) {
        mLastDataFired = initial;
    }

    /**
     * Subscribes an observer under a key, replacing any observer subscribed with that key. Nothing is delivered now.
     *
     * @param key the subscription's key.
     * @param observer the observer.
     */
    public synchronized void subscribe(Object key, OnObserved<T> observer) {
        mObservers.put(key, observer);
    }

    /**
     * Subscribes like {@link #subscribe} and delivers the last value fired to the observer at once.
     *
     * @param key the subscription's key.
     * @param observer the observer.
     */
    public void subscribePast(Object key, OnObserved<T> observer) {
        subscribe(key, observer);
        observer.notifyOf(mLastDataFired);
    }

    /**
     * Ends the subscription made under a key, if any.
     *
     * @param key the subscription's key.
     */
    public synchronized void cancelSubscription(Object key) {
        mObservers.remove(key);
    }

    /**
     * Stores a value as the last one fired and delivers it to every observer.
     *
     * @param data the value.
     */
    public void fire(T data) {
        List<OnObserved<T>> observers;
        synchronized (this) {
            mLastDataFired = data;
            observers = new ArrayList<>(mObservers.values());
        }
        for (OnObserved<T> observer : observers) {
            observer.notifyOf(data);
        }
    }

    /**
     * @return the last value fired, or the initial value.
     */
    public T getLastDataFired() {
        return mLastDataFired;
    }
}
