package com.amazon.alexa.sdl.amazonalexaauto.voicechrome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.amazon.alexa.sdl.amazonalexaauto.ConnectActivity;
import com.amazon.alexa.sdl.amazonalexaauto.Constants;
import com.amazon.alexa.sdl.amazonalexaauto.R;
import com.amazon.alexa.sdl.testing.HostTestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/**
 * The voice bar on the home screen: it follows the assistant's attention states as the application manager
 * reports them, and shows the muted bar while the wake word is off.
 */
public class AlexaVoiceChromeTest extends HostTestCase {

    /** A screen frame: what is posted to the main thread runs at the next one. */
    private static final long FRAME = 16;

    private AlexaAttentionStateListener mAttention;
    private View mBar;
    private View mBeam;
    private View mSecondBeam;
    private View mMutedBar;

    /** The home screen, with the head unit connected: the voice bar shows there. */
    @Before
    public void showTheBar() {
        // Screen frames come as the clock moves, as on a device, so a running animation moves with time (and the
        // main thread's work waits for the next frame, so the test lets time pass instead of idling).
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME));
        mApp.getSharedPreferences(Constants.ALEXA_SDL_SAMPLE_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(Constants.IS_FIRST_RUN, false).commit();
        ConnectActivity home = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        mApp.getConnectionController().onDeviceConnected();
        pass(FRAME);
        View chrome = home.getFragmentManager().findFragmentById(R.id.alexa_voice_chrome_fragment).getView();
        mBar = chrome.findViewById(R.id.alexa_voice_bar);
        mBeam = chrome.findViewById(R.id.alexa_voice_beam);
        mSecondBeam = chrome.findViewById(R.id.alexa_voice_beam_secondary);
        mMutedBar = chrome.findViewById(R.id.alexa_muted_bar);
        mAttention = mApp.getAttentionStateListener();
    }

    /**
     * Each state keeps one animation for the whole process, which the tests share: the bar goes back to idle and its
     * last cycle ends, as when the assistant falls silent.
     */
    @After
    public void settleTheBar() {
        mAttention.alexaFinishedSpeaking();
        pass(2000);
    }

    // ---- the jobs ----

    @Test
    public void attentionStatesMoveTheAnimation() {
        mAttention.alexaStartedListening();
        pass(FRAME);
        assertShown(mBar, mBeam, mSecondBeam);

        mAttention.alexaStartedProcessing();
        pass(FRAME);
        float thinkingStart = mBeam.getScaleX();
        pass(400);
        assertEquals(View.INVISIBLE, mSecondBeam.getVisibility());
        assertTrue(mBeam.getScaleX() > thinkingStart);

        mAttention.alexaStartedSpeaking();
        pass(1000);
        assertShown(mBar, mBeam);
        assertEquals(speakingScale(), mBeam.getScaleX(), 0.01f);
        float alpha = mBeam.getAlpha();
        pass(300);
        assertTrue(mBeam.getAlpha() != alpha);

        mAttention.alexaFinishedSpeaking();
        pass(1500);
        assertHidden(mBar, mBeam, mSecondBeam);
    }

    @Test
    public void mutedBarFollowsTheWakeWordSetting() {
        assertShown(mMutedBar);

        setWakeWord(true);
        assertHidden(mMutedBar);

        setWakeWord(false);
        assertShown(mMutedBar);
    }

    // ---- the rules they rest on ----

    @Test
    public void thinkingIsShownOnlyAfterListening() {
        mAttention.alexaStartedProcessing();
        pass(400);

        assertHidden(mBar, mBeam);
    }

    @Test
    public void listeningThatEndsWithoutProcessingHidesTheBar() {
        mAttention.alexaStartedListening();
        pass(FRAME);

        mAttention.alexaFinishedListening();
        pass(FRAME);

        assertHidden(mBar, mBeam, mSecondBeam);
    }

    @Test
    public void speakingWaitsForTheThinkingCycleToEnd() {
        mAttention.alexaStartedListening();
        mAttention.alexaStartedProcessing();
        pass(FRAME);

        mAttention.alexaStartedSpeaking();
        pass(300);
        assertTrue(mBeam.getScaleX() < speakingScale());

        pass(700);
        assertEquals(speakingScale(), mBeam.getScaleX(), 0.01f);
    }

    /** The speaking beam spans half the screen's width. */
    private float speakingScale() {
        return 0.5f * mBeam.getResources().getDisplayMetrics().widthPixels / mBeam.getWidth();
    }

    /** Lets the given time pass on the main thread, frame by frame as on a device, so the animations move. */
    private static void pass(long millis) {
        for (long passed = 0; passed < millis; passed += FRAME) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(FRAME, millis - passed)));
        }
    }

    private void setWakeWord(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("menu_wakeword", on).commit();
        pass(FRAME);
    }

    private static void assertShown(View... views) {
        for (View view : views) {
            assertEquals(View.VISIBLE, view.getVisibility());
        }
    }

    private static void assertHidden(View... views) {
        for (View view : views) {
            assertEquals(View.INVISIBLE, view.getVisibility());
        }
    }
}
