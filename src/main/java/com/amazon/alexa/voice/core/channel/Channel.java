package com.amazon.alexa.voice.core.channel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One audio activity (e.g. speech, alerts, media, or another app's audio) that competes for the
 * audio output. A channel that wants the output calls {@link #acquireActivation()} and gives it up
 * with {@link #releaseActivation()}. Among the acquired channels attached to one
 * {@link ChannelCoordinator}, the one with the smallest priority value is in the
 * {@link State#FOREGROUND}; the other acquired ones are in the {@link State#BACKGROUND} and should
 * yield (pause or duck). A channel not attached to a coordinator is alone and so in the foreground
 * while acquired. Listeners hear of every change of state.
 */
public class Channel {
    private static final String TAG = Channel.class.getSimpleName();

    /**
     * Where a channel stands in the competition for the audio output.
     */
    public enum State {
        /** Not acquired. */
        NONE,
        /** Acquired and ahead of every other acquired channel. */
        FOREGROUND,
        /** Acquired, but another acquired channel comes first. */
        BACKGROUND
    }

    /**
     * Told when a channel's state changes.
     */
    public interface Listener {
        /**
         * @param channel the channel whose state changed
         * @param state   its new state
         */
        void onStateChanged(Channel channel, State state);
    }

    private final int mId;
    private final int mPriority;
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    /** Guarded by this. */
    private boolean mAcquired;
    /** Guarded by this. */
    private State mState = State.NONE;
    /** Guarded by this. */
    private ChannelCoordinator mCoordinator;

    /**
     * @param id       the channel's id
     * @param priority its priority; a smaller value comes first
     */
    public Channel(int id, int priority) {
        mId = id;
        mPriority = priority;
    }

    /**
     * Asks for the audio output. The state becomes FOREGROUND or BACKGROUND.
     */
    public void acquireActivation() {
        setAcquired(true);
    }

    /**
     * Gives up the audio output. The state becomes NONE and other channels may come forward.
     */
    public void releaseActivation() {
        setAcquired(false);
    }

    /**
     * @param listener told of every later change of state
     */
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    /**
     * @return the channel's id
     */
    public int getId() {
        return mId;
    }

    /**
     * @return the channel's priority; a smaller value comes first
     */
    public int getPriority() {
        return mPriority;
    }

    /**
     * @return the channel's current state
     */
    public synchronized State getState() {
        return mState;
    }

    private void setAcquired(boolean acquired) {
        final ChannelCoordinator coordinator;
        synchronized (this) {
            mAcquired = acquired;
            coordinator = mCoordinator;
        }
        if (coordinator != null) {
            coordinator.arbitrate();
        } else {
            updateState(acquired ? State.FOREGROUND : State.NONE);
        }
    }

    synchronized boolean isAcquired() {
        return mAcquired;
    }

    synchronized void setCoordinator(ChannelCoordinator coordinator) {
        mCoordinator = coordinator;
    }

    /**
     * Sets the state and tells the listeners when it changed.
     */
    void updateState(State state) {
        synchronized (this) {
            if (mState == state) {
                return;
            }
            mState = state;
        }
        for (Listener listener : mListeners) {
            listener.onStateChanged(this, state);
        }
    }

    @Override
    public String toString() {
        return "Channel{id=" + mId + ", priority=" + mPriority + ", state=" + getState() + '}';
    }
}
