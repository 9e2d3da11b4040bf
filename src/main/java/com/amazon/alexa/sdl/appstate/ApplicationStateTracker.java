package com.amazon.alexa.sdl.appstate;

import android.support.annotation.VisibleForTesting;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class allows one to derive and track the state of the application,
 * allowing one to register and listen to this state.
 *
 */
public class ApplicationStateTracker {
    private static final String TAG = "ApplicationStateTracker";
    private static Optional<ApplicationStateTracker> singleton = Optional.absent();
    private final List<ApplicationStateChangeListener> mListeners = new ArrayList<>();

    /**
     * Starts CLOSED to match both counts being zero. The first CREATED therefore moves to INACTIVE
     * and notifies.
     */
    private ApplicationState mCurrentState = ApplicationState.CLOSED;
    /**
     * Every DESTROYED must pair with an earlier CREATED, because the decrement has no floor.
     */
    private AtomicInteger mActivityCount = new AtomicInteger(0); // Number of currently "live" Activities
    /**
     * Every STOP must pair with an earlier START, for the same reason.
     */
    private AtomicInteger mActiveActivityCount = new AtomicInteger(0); // Number of currently visible (started) Activities

    @VisibleForTesting
    ApplicationStateTracker() {}

    /** Computes the current ApplicationState given the current activeActivityCount
     * and the activityCount, and notifies the ApplicationStateChangeListeners if necessary.
     */
    private void deriveApplicationStateAndNotifyIfNecessary() {
        ApplicationState newState;

        int activeActivityCount = mActiveActivityCount.intValue();
        int activityCount = mActivityCount.intValue();

        if (activeActivityCount > 0) {
            newState = ApplicationState.ACTIVE;
        } else if (activityCount > 0) {
            newState = ApplicationState.INACTIVE;
        } else {
            newState =  ApplicationState.CLOSED;
        }

        // Listeners hear only transitions. Starting a second activity while one is already started
        // sends no notification.
        if ( newState != mCurrentState) {
            mCurrentState = newState;
            notifyListeners(mCurrentState);
        }
    }

    /**
     * @return the singleton associated with this class
     */
    public static ApplicationStateTracker getInstance() {
        // Created lazily on first use. The second check inside the lock stops two threads that
        // both passed the first check from creating two trackers.
        if (!singleton.isPresent()) {
            synchronized (ApplicationState.class) {
                if (!singleton.isPresent()) {
                    singleton = Optional.of(new ApplicationStateTracker());
                }
            }
        }
        return singleton.get();
    }

    /**
     * Runs synchronously on the caller's thread, in registration order. A listener must not add or
     * remove listeners from its callback, because the ArrayList iterator would throw
     * ConcurrentModificationException.
     */
    private void notifyListeners(ApplicationState appState) {
        for (ApplicationStateChangeListener listener : mListeners) {
            listener.onApplicationStateChanged(appState);
        }
    }

    /** Adds the listener to the listeners list
     * @param  listener the listener you would like to add
     */
    public void addListener(ApplicationStateChangeListener listener) {
        // Duplicates are kept, so a listener added twice is notified twice, and one removeListener
        // takes out only one copy.
        mListeners.add(listener);
    }

    /** Changes the activity state
     * @param activityState The activity state to change.
     */
    public void changeActivityState(ActivityState activityState) {
        switch(activityState) {
            case CREATED:
                mActivityCount.incrementAndGet();
                break;
            case START:
                mActiveActivityCount.incrementAndGet();
                break;
            case STOP:
                mActiveActivityCount.decrementAndGet();
                break;
            case DESTROYED:
                mActivityCount.decrementAndGet();
                break;
            default:
                String msg = "unknown Application ActivityState: " + activityState;
                return;
        }
        // Re-derived after every counted event, but notifies only when the derived state differs.
        deriveApplicationStateAndNotifyIfNecessary();
    }

    /**
     * @return Returns the current state of this {@link ApplicationState}
     */
    public ApplicationState getCurrentState() {
        return mCurrentState;
    }

    /**
     * Removes a listener.
     *
     * @param listener The listener to remove.
     */
    public void removeListener(ApplicationStateChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Defines a listener to listen to the state of the application.
     */
    public interface ApplicationStateChangeListener {
        /**
         * This method gets called when the application state changes.
         *
         * @param applicationState The new state of the application.
         */
        void onApplicationStateChanged(ApplicationState applicationState);
    }


    /**
     * This enum represents the state of the application.
     */
    public enum ApplicationState {
        /** The application is in the background but visible to the user or in a locked screen */
        INACTIVE,
        /** The application is in the foreground and visible to the user (not in a locked screen) */
        ACTIVE,
        /** The application is completely closed or no user visible UI is currently available */
        CLOSED
    }

    /**
     * This enum represents the (Android) state of the application.
     */
    public enum ActivityState {
        /** The application state when an activity is created. */
        CREATED,
        /** The application state when an activity has been visible to the screen. */
        START,
        /** The application state when an activity no longer visible to the screen. */
        STOP,
        /** The application state when an activity has been destroyed. */
        DESTROYED,
    }
}
