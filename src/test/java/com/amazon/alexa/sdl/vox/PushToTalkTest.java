/*
 * Drives push-to-talk from a soft-button press to a spoken answer. HeadUnit feeds prepared PCM
 * through audio pass-thru, the app sends it to mVoice as a Recognize event, and whatever the app
 * writes to an audio track is caught by mSpeaker into mPlayed. The first test compares the sent
 * audio, the played bytes, the animation states and the button texts in order. The others press a
 * second time while listening, press with no network, or press with inTheCar(false), and check
 * that nothing past the expected point happens.
 */
package com.amazon.alexa.sdl.vox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.amazon.alexa.sdl.amazonalexaauto.voicechrome.AnimationState;
import com.smartdevicelink.protocol.enums.FunctionID;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.headunit.HeadUnit;
import standin.voice.VoiceRequest;
import standin.voice.VoiceServiceStandIn;

/**
 * Push-to-talk from the car's microphone to a spoken answer, through the head unit and the voice service stand-ins.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushToTalkTest extends VoiceTestCase {

    /**
     * Gathers every byte written to any audio track; the listener and the final comparison both
     * lock this buffer, so the comparison reads whole writes.
     */
    private final ByteArrayOutputStream mPlayed = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener mSpeaker =
            (track, audio, format) -> { synchronized (mPlayed) { mPlayed.write(audio, 0, audio.length); } };

    @After
    public void unplugSpeaker() {
        // The listener is registered through a static method, so it outlives the test unless
        // removed here and would keep writing into this instance's buffer.
        ShadowAudioTrack.removeAudioDataListener(mSpeaker);
    }

    @Test
    public void pttSendsTheCarMicrophoneAndPlaysTheAnswer() throws Exception {
        HeadUnit headUnit = inTheCar(true);
        // Registered after setup and before the press, so the buffer holds only what plays in this
        // turn.
        ShadowAudioTrack.addAudioDataListener(mSpeaker);
        // Quiet through the earcon, then speech, then silence that ends it.
        byte[] pcm = pcm(1500, 800, 1200);
        headUnit.setAudioPassThruPcm(pcm);

        headUnit.pressSoftButton(PTT_BUTTON);
        // The Recognize, then SpeechFinished, then the IDLE state must each arrive in turn; the
        // extra second on the main looper runs what is still due before states and texts are read.
        VoiceRequest recognize = runUntil(() -> mVoice.awaitEvent("SpeechRecognizer", "Recognize", 0), 15000);
        runUntil(() -> mVoice.awaitEvent("SpeechSynthesizer", "SpeechFinished", 0), 15000);
        runUntil(() -> mPhoneStates.contains(AnimationState.IDLE), 5000);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, headUnit.getRequests(FunctionID.PERFORM_AUDIO_PASS_THRU).size());
        byte[] sent = recognize.getAudio();
        // With segments of 1500, 800 and 1200 ms, at least 1500 + 800 + 600 = 2900 ms of audio
        // must go out: the quiet, the whole speech and half of the closing silence.
        assertTrue("speech and its end were sent: " + sent.length, sent.length >= (1500 + 800 + 600) * BYTES_PER_MS);
        // The sent audio must be exactly the start of the fed PCM, with nothing dropped, added or
        // reordered.
        assertArrayEquals(Arrays.copyOf(pcm, sent.length), sent);
        synchronized (mPlayed) {
            // The expected playback is computed from the audio that was sent, so equal bytes show
            // this turn's answer was played in full and alone.
            assertArrayEquals(VoiceServiceStandIn.speakAudioFrom(sent), mPlayed.toByteArray());
        }
        assertEquals(Arrays.asList(AnimationState.LISTENING, AnimationState.THINKING,
                AnimationState.FINISHED_THINKING, AnimationState.SPEAKING, AnimationState.IDLE), mPhoneStates);
        assertEquals(Arrays.asList("Ask Alexa", "Listening…", "Thinking…", "Speaking…", "Ask Alexa"),
                pttButtonTexts(headUnit));
    }

    @Test
    public void secondPttWhileListeningCancels() throws Exception {
        HeadUnit headUnit = inTheCar(true);
        // Quiet through the earcon, then the driver speaks on.
        headUnit.setAudioPassThruPcm(pcm(1500, 10000));
        headUnit.pressSoftButton(PTT_BUTTON);
        runUntil(() -> mPhoneStates.contains(AnimationState.LISTENING) && headUnit.isAudioPassThruRunning(), 5000);
        // Listening starts here; the wait below counts 2500 ms of uptime from this mark, which is
        // 1000 ms into the speech that follows 1500 ms of quiet.
        long listening = SystemClock.uptimeMillis();
        // The speech has begun and its Recognize request is under way.
        runUntil(() -> SystemClock.uptimeMillis() - listening >= 2500, 10000);
        pass(1000);

        // A second press while listening must end the pass-thru with a single END_AUDIO_PASS_THRU
        // and stop the states at FINISHED_THINKING, without SPEAKING.
        headUnit.pressSoftButton(PTT_BUTTON);
        runUntil(() -> mPhoneStates.contains(AnimationState.FINISHED_THINKING), 5000);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(headUnit.isAudioPassThruRunning());
        assertEquals(1, headUnit.getRequests(FunctionID.END_AUDIO_PASS_THRU).size());
        assertEquals(AnimationState.LISTENING, mPhoneStates.get(0));
        assertEquals(AnimationState.FINISHED_THINKING, last(mPhoneStates));
        assertFalse(mPhoneStates.contains(AnimationState.SPEAKING));
        assertEquals("Ask Alexa", last(pttButtonTexts(headUnit)));
        // No Recognize for the cancelled turn may reach mVoice within two seconds.
        assertNull(mVoice.awaitEvent("SpeechRecognizer", "Recognize", 2000));
    }

    @Test
    public void pttOfflinePlaysTheErrorToneAndCountsIt() throws Exception {
        HeadUnit headUnit = inTheCar(true);
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the press must count as ignored for lack of connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int soundsBefore = mSoundsStarted.get();

        headUnit.pressSoftButton(PTT_BUTTON);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));

        // Exactly one sound starts, the launch is counted only as ignored, and no pass-thru is
        // asked of the head unit.
        assertEquals(soundsBefore + 1, mSoundsStarted.get());
        assertEquals(1, metric("ALEXA_LAUNCH_IGNORED_NO_CONNECTION", ""));
        assertEquals(0, metric("ALEXA_LAUNCHED", ""));
        assertTrue(headUnit.getRequests(FunctionID.PERFORM_AUDIO_PASS_THRU).isEmpty());
    }

    @Test
    public void pttSignedOutDoesNothing() throws Exception {
        // With inTheCar(false) the press must start no sound, no state, no pass-thru and no
        // request to mVoice, and count no launch of either kind.
        HeadUnit headUnit = inTheCar(false);
        int soundsBefore = mSoundsStarted.get();

        headUnit.pressSoftButton(PTT_BUTTON);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));

        assertTrue(headUnit.getRequests(FunctionID.PERFORM_AUDIO_PASS_THRU).isEmpty());
        assertTrue(mPhoneStates.isEmpty());
        assertEquals(soundsBefore, mSoundsStarted.get());
        assertEquals(0, metric("ALEXA_LAUNCHED", "") + metric("ALEXA_LAUNCH_IGNORED_NO_CONNECTION", ""));
        assertTrue(mVoice.getRequests().isEmpty());
    }

    /**
     * An empty list makes get throw IndexOutOfBoundsException, which fails the calling test.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
