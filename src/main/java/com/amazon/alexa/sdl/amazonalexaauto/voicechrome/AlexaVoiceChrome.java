/*
 * Wires the application's attention-state observable and the "menu_wakeword" preference to an
 * AnimationStateMachine that drives the voice chrome fragment. The constructor looks up the
 * fragment, builds the state machine and prepares the preference listener. Nothing is observed
 * until parentActivityStarted subscribes and registers, and parentActivityStopped must undo both.
 * Every state request from the observable, the preference listener, setupMuteBar and
 * hideAlexaAttentionStateBar passes through switchAlexaState, which drops it unless
 * shouldUpdateAlexaState accepts it.
 */
package com.amazon.alexa.sdl.amazonalexaauto.voicechrome;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.amazon.alexa.sdl.amazonalexaauto.AlexaSdlAutoApplication;
import com.amazon.alexa.sdl.common.Observable;
import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.amazon.alexa.sdl.common.build.BuildVariables;

public class AlexaVoiceChrome {
    private static final String TAG = AlexaVoiceChrome.class.getSimpleName();
    private AlexaVoiceChromeFragment mAlexaChromeFragment;
    private Activity mActivity;
    private AlexaAttentionStateListener mAttentionState;
    private AnimationStateMachine mAnimationStateMachine;
    private SharedPreferences.OnSharedPreferenceChangeListener mWakeWordEnabledListener;

    /**
     * Once parentActivityStarted subscribes it, each attention-state change goes through the same
     * filter as local requests, so an unwanted change is dropped.
     */
    private Observable.OnObserved<AnimationState> mAttentionStateListener = new Observable.OnObserved<AnimationState>() {
        @Override
        public void notifyOf(AnimationState state) {
            switchAlexaState(state);
        }
    };

    /**
     * The cast expects the fragment under alexaChromeFragmentId to be an AlexaVoiceChromeFragment.
     * If findFragmentById returns null, shouldUpdateAlexaState rejects every later change.
     */
    public AlexaVoiceChrome(Activity activity, int alexaChromeFragmentId) {
        mActivity = activity;
        mAlexaChromeFragment = (AlexaVoiceChromeFragment) activity.getFragmentManager().findFragmentById(alexaChromeFragmentId);
        setupAlexaVoiceBar();
        setupWakeWordEnabledListener();
    }

    /**
     * A preference that was never set reads as false, which callers treat as muted.
     */
    private boolean getWakeWordPreference() {
        PreferenceHelper helper = new PreferenceHelper();
        SharedPreferences pref = helper.getDefaultSharedPreferences(mActivity.getApplicationContext());
        return pref.getBoolean("menu_wakeword", false);
    }

    private void setupAlexaVoiceBar() {
        mAttentionState = ((AlexaSdlAutoApplication) mActivity.getApplication()).getAttentionStateListener();
        mAnimationStateMachine = new AnimationStateMachine(mAlexaChromeFragment);
    }

    /**
     * This only builds the listener, which receives nothing until parentActivityStarted registers
     * it. A change to any other key is ignored. Wake word off maps to MUTED and on maps to
     * ENABLED.
     */
    private void setupWakeWordEnabledListener() {
        mWakeWordEnabledListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("menu_wakeword")) {
                    if (!AlexaVoiceChrome.this.getWakeWordPreference()) {
                        AlexaVoiceChrome.this.switchAlexaState(AnimationState.MUTED);
                    } else {
                        AlexaVoiceChrome.this.switchAlexaState(AnimationState.ENABLED);
                    }
                }

            }
        };
    }

    /**
     * The variant check, fragment attachment and an identical current state each veto the change.
     * After that, a state that is its own parent, or whose parent is current, is accepted.
     */
    private boolean shouldUpdateAlexaState(AnimationState animationState) {
        BuildVariables buildVariables = BuildVariables.getInstance();
        if (!buildVariables.isToyotaOrLexusVariant()) {
            return false;
        } else if (mAlexaChromeFragment == null || !mAlexaChromeFragment.isAdded()) {
            return false;
        } else if (mAnimationStateMachine.isCurrentAnimation(animationState)) {
            return false;
        } else {
            // A child state whose parent is not current is rejected, except FINISHED_THINKING
            // while LISTENING is current. For example, with LISTENING showing, a FINISHED_THINKING
            // request is accepted even if its parent is not showing.
            return animationState.getParentAnimationState() != animationState && !mAnimationStateMachine.isCurrentAnimation(animationState.getParentAnimationState()) ? AnimationState.FINISHED_THINKING.equals(animationState) && mAnimationStateMachine.isCurrentAnimation(AnimationState.LISTENING) : true;
        }
    }

    private void switchAlexaState(AnimationState animationState) {
        if (shouldUpdateAlexaState(animationState)) {
            mAnimationStateMachine.setAnimationState(animationState);
        }
    }

    /**
     * The four views are hidden at once, without any animation. The IDLE request is then still
     * filtered, so it is dropped when IDLE is already current.
     */
    public void hideAlexaAttentionStateBar() {
        mAlexaChromeFragment.getBackgroundBar().setVisibility(View.INVISIBLE);
        mAlexaChromeFragment.getBeam().setVisibility(View.INVISIBLE);
        mAlexaChromeFragment.getBeamSecondary().setVisibility(View.INVISIBLE);
        mAlexaChromeFragment.getMutedBar().setVisibility(View.INVISIBLE);
        switchAlexaState(AnimationState.IDLE);
    }

    /**
     * IDLE is set directly on the state machine, bypassing shouldUpdateAlexaState, so each start
     * begins from a known state. Nothing here subscribes or registers unless the variant check
     * passes.
     */
    public void parentActivityStarted() {
        BuildVariables buildVariables = BuildVariables.getInstance();
        if (buildVariables.isToyotaOrLexusVariant()) {
            mAttentionState.getAttentionStateObservable().subscribe(this, mAttentionStateListener);
            mAnimationStateMachine.setAnimationState(AnimationState.IDLE);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());
            preferences.registerOnSharedPreferenceChangeListener(mWakeWordEnabledListener);
        }

    }

    public void parentActivityStopped() {
        mAttentionState.getAttentionStateObservable().cancelSubscription(this);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());
        preferences.unregisterOnSharedPreferenceChangeListener(mWakeWordEnabledListener);
    }

    /**
     * The preference listener fires only on changes, so this pushes the current wake-word state
     * once, for example after start.
     */
    public void setupMuteBar() {
        if (!getWakeWordPreference()) {
            switchAlexaState(AnimationState.MUTED);
        } else {
            switchAlexaState(AnimationState.ENABLED);
        }
    }
}
