package com.amazon.alexa.sdl.appstate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.common.base.Optional;

import java.util.HashMap;
import java.util.Map;

/**
 * Dispatches each broadcast to the Runnable registered for its Intent action, with an optional
 * fallback when no action matches.
 */
public class ActionableBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = ActionableBroadcastReceiver.class.getSimpleName();

    private final Map<String, Runnable> mActionMap = new HashMap<>();
    private Optional<Runnable> mDefaultAction = Optional.absent();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Runnable actionToExecute = mActionMap.get(action);

        // Runs at most one Runnable per broadcast. The default runs only when no action matched,
        // and an unmatched broadcast with no default is ignored.
        if (actionToExecute != null) {
            actionToExecute.run();
        } else if (mDefaultAction.isPresent()) {
            mDefaultAction.get().run();
        }
    }

    /**
     * Sets the {@link Runnable} to execute when a {@link BroadcastReceiver} is invoked whose {@link Intent} action
     * matches the given {@link String}. This method is chainable.
     * <p>
     * For example,
     * <pre>
     *     {@code
     *     new ActionableBroadcastReceiver().
     *     setAction(AlarmTimer.ALARM_FIRED_ACTION, () -> { Log.d(TAG, "Alarm time!") }).
     *     setAction(ActivityManger.INTENT_ACTION, () -> { Log.d(TAG, "Intent received!") });
     *     }
     * </pre>
     *
     * @param actionToMatch The {@link String} to match the {@link Intent} action of when
     *                      {@link ActionableBroadcastReceiver}'s {@link ActionableBroadcastReceiver#onReceive(Context, Intent)}
     *                      is called
     * @param runnable      The {@link Runnable} to execute when a {@link BroadcastReceiver} is invoked and
     *                      the action of the {@link Intent} matches the parameter
     * @return This object
     */
    public ActionableBroadcastReceiver setAction(String actionToMatch, Runnable runnable) {
        // Registering an action again replaces its earlier Runnable. A null runnable makes that
        // action count as unmatched, so the default runs instead.
        mActionMap.put(actionToMatch, runnable);
        return this;
    }

    /**
     * Sets the {@link Runnable} to execute when a {@link BroadcastReceiver} is invoked and the {@link Intent}
     * does not match. This method is chainable.
     * <p>
     * For example,
     * <pre>
     *     {@code
     *     new ActionableBroadcastReceiver().
     *     setDefaultAction(() -> { Log.w(TAG, "Unhandled broadcast intent!") });
     *     }
     * </pre>
     *
     * @param runnable The {@link Runnable} to execute when a {@link BroadcastReceiver} is invoked and
     *                 the above {@link Runnable}s do not execute
     * @return This object
     */
    public ActionableBroadcastReceiver setDefaultAction(Runnable runnable) {
        // Optional.of rejects null, so a null default fails here rather than in onReceive. A later
        // call replaces the earlier default.
        mDefaultAction = Optional.of(runnable);
        return this;
    }
}
