package com.amazon.alexa.sdl;

import android.util.Log;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps head-unit menu command ids to what the app does when a command is used.
 */
public class CommandActionRegistry {
    private static final String TAG = CommandActionRegistry.class.getSimpleName();

    private final Map<Integer, Runnable> mActions = new HashMap<>();

    /**
     * Sets the action of a command id, replacing an earlier one.
     *
     * @param cmdId the command id.
     * @param action what runs when the command is used.
     */
    public synchronized void register(int cmdId, Runnable action) {
        mActions.put(cmdId, Preconditions.checkNotNull(action));
    }

    /**
     * Removes the action of a command id.
     *
     * @param cmdId the command id.
     */
    public synchronized void unregister(int cmdId) {
        mActions.remove(cmdId);
    }

    /**
     * Runs the action registered for a command id.
     *
     * @param cmdId the command id the head unit reported.
     * @return true when an action was registered and ran.
     */
    public boolean actOn(int cmdId) {
        Runnable action;
        synchronized (this) {
            action = mActions.get(cmdId);
        }
        if (action == null) {
            return false;
        }
        Log.d(TAG, "Running the action of command " + cmdId);
        action.run();
        return true;
    }
}
