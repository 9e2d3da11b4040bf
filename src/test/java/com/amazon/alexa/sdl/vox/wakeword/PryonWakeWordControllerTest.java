/*
 * Runs the app in the car with hands-free on, and gives each AudioRecord a Recording that replays
 * whatever mPhoneHears holds. The tests assign mPhoneHears, press the head unit's PTT button or
 * change app and car conditions. They then use runUntil to poll whether the microphone is in use,
 * which events the voice service received and which metrics were counted. The last test builds a
 * controller directly and hands it 24 kHz speech to check for the wake word.
 */
package com.amazon.alexa.sdl.vox.wakeword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.amazon.alexa.sdl.amazonalexaauto.authorization.AmazonLoginHandler;
import com.amazon.alexa.sdl.amazonalexaauto.AppPermissionsController;
import com.amazon.alexa.sdl.audio.SdlAudioStateController;
import com.amazon.alexa.sdl.common.Constants;
import com.amazon.alexa.sdl.common.LocalBroadcaster;
import com.amazon.alexa.sdl.common.Observable;
import com.amazon.alexa.sdl.common.PermissionsHelper;
import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.amazon.alexa.sdl.vox.VoiceTestCase;
import com.amazon.alexa.voice.pryon.asr.PryonWakeWordDetectorCompat;
import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.rpc.enums.AudioStreamingState;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;

import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import standin.headunit.HeadUnit;

/**
 * Hands-free: the phone's microphone is watched for the wake word while every condition holds, and a detection
 * starts the same request as push-to-talk, unless the detection is in the assistant's own speech.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PryonWakeWordControllerTest extends VoiceTestCase {

    /** What the stand-in engine takes for the wake word (two loud bursts with a short pause), then quiet. */
    private static final byte[] WAKE_WORD = pcm(0, 200, 150, 200, 300);

    /** What the phone's microphone hears: every recording going on hears it once, then silence. */
    private volatile byte[] mPhoneHears = new byte[0];
    /**
     * Holds one Recording per AudioRecord, made on first request by the provider set in
     * listeningForTheWakeWord; weak keys let an AudioRecord that is no longer referenced drop out.
     */
    private final Map<AudioRecord, Recording> mRecordings = Collections.synchronizedMap(new WeakHashMap<>());

    /** What one recording of the phone's microphone has heard so far. */
    private final class Recording implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Starts at the end of the current audio, so a recording begun later does not replay what
         * was assigned before it.
         */
        private byte[] mHeard = mPhoneHears;
        private int mPosition = mHeard.length;

        @Override
        public int readInShortArray(short[] samples, int offset, int count, boolean blocking) {
            // Compared by reference, so assigning a new array restarts every recording from its
            // start, even if the contents are the same.
            if (mHeard != mPhoneHears) {
                mHeard = mPhoneHears;
                mPosition = 0;
            }
            // Joins little-endian byte pairs into samples; past the end it gives 0 and still
            // reports count samples, so a recording never runs dry.
            for (int i = 0; i < count; i++, mPosition += 2) {
                samples[offset + i] = mPosition + 1 < mHeard.length
                        ? (short) ((mHeard[mPosition] & 0xff) | (mHeard[mPosition + 1] << 8)) : 0;
            }
            return count;
        }
    }

    private HeadUnit listeningForTheWakeWord() throws Exception {
        // Set before inTheCar so that the recordings the app opens while connecting get a
        // Recording.
        ShadowAudioRecord.setSourceProvider(record -> mRecordings.computeIfAbsent(record, r -> new Recording()));
        prefs().edit().putBoolean("menu_wakeword", true).commit();
        HeadUnit headUnit = inTheCar(true);
        // The app reports the microphone in use once the detector has started.
        runUntil(this::isDetectorListening, 3000);
        return headUnit;
    }

    /**
     * Rethrows a timeout with a message naming the condition and the state that was expected.
     */
    private void awaitDetector(boolean listening, String when) throws Exception {
        try {
            runUntil(() -> isDetectorListening() == listening, 3000);
        } catch (AssertionError e) {
            throw new AssertionError("Detector " + (listening ? "not listening" : "still listening") + ": " + when);
        }
    }

    /**
     * The detector's state is judged by whether the app's microphone status tracker reports the
     * microphone in use.
     */
    private boolean isDetectorListening() {
        return mApp.getMicrophoneStatusTracker().isMicInUse();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mApp);
    }

    @Test
    public void theWakeWordStartsARecognize() throws Exception {
        HeadUnit headUnit = listeningForTheWakeWord();
        // This is head-unit audio for the request the wake word starts.
        headUnit.setAudioPassThruPcm(pcm(1500, 800, 1200));

        // A fresh clone, so the reference check in Recording restarts every recording on the wake
        // word.
        mPhoneHears = WAKE_WORD.clone();

        // awaitEvent is called with a 0 timeout and retried by runUntil for up to 15 s.
        runUntil(() -> mVoice.awaitEvent("SpeechRecognizer", "Recognize", 0), 15000);
        // Exactly one audio pass-thru request and one launch metric whose key contains
        // "=wakeWord".
        assertEquals(1, headUnit.getRequests(FunctionID.PERFORM_AUDIO_PASS_THRU).size());
        assertEquals(1, metric("ALEXA_LAUNCHED", "=wakeWord"));
    }

    @Test
    public void eachConditionTurnedOffStopsTheDetector() throws Exception {
        HeadUnit headUnit = listeningForTheWakeWord();
        AmazonLoginHandler login = AmazonLoginHandler.getInstance().get();
        TelephonyManager telephony = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        Runnable audible = () -> headUnit.sendHmiStatus(HMILevel.HMI_FULL, AudioStreamingState.AUDIBLE);
        // Insertion order sets the sequence: each entry holds a runnable that turns the condition
        // off, then one that turns it back on, or null when there is none.
        Map<String, Runnable[]> conditions = new LinkedHashMap<>();
        // Signing in again first calls setShouldBlockRequests(false) and then login.
        conditions.put("signed in", new Runnable[] {login::logout, () -> {
            login.setShouldBlockRequests(false);
            login.login();
        }});
        conditions.put("audible", new Runnable[] {
                () -> headUnit.sendHmiStatus(HMILevel.HMI_FULL, AudioStreamingState.NOT_AUDIBLE), audible});
        conditions.put("hands-free setting", new Runnable[] {
                () -> prefs().edit().putBoolean("menu_wakeword", false).apply(),
                () -> prefs().edit().putBoolean("menu_wakeword", true).apply()});
        conditions.put("sync compatible", new Runnable[] {
                () -> prefs().edit().putBoolean(Constants.IS_SYNC_COMPATIBLE, false).apply(),
                () -> prefs().edit().putBoolean(Constants.IS_SYNC_COMPATIBLE, true).apply()});
        // Sets "999" and broadcasts the change; the restore removes the key and sends an audible
        // status instead of broadcasting.
        conditions.put("no update required", new Runnable[] {() -> {
            prefs().edit().putString(Constants.MIN_VERSION_NUM, "999").apply();
            new LocalBroadcaster(mApp).broadcast(new Intent(Constants.REQUIRED_UPDATE_STATUS_CHANGED));
        }, () -> {
            prefs().edit().remove(Constants.MIN_VERSION_NUM).apply();
            audible.run();
        }});
        conditions.put("not in a call", new Runnable[] {
                () -> shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING),
                () -> shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE)});
        // After the denial, a not-audible then audible pair of HMI statuses makes a status change
        // reach the app once the permission has changed.
        conditions.put("microphone allowed", new Runnable[] {() -> {
            shadowOf(mApp).denyPermissions(Manifest.permission.RECORD_AUDIO);
            headUnit.sendHmiStatus(HMILevel.HMI_FULL, AudioStreamingState.NOT_AUDIBLE);
            audible.run();
        }, () -> {
            shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
            audible.run();
        }});
        // PTT with 10 s of head-unit audio keeps a request listening; the restore advances the
        // main looper by 1100 ms and then presses PTT again.
        conditions.put("microphone free (push-to-talk listening)", new Runnable[] {() -> {
            headUnit.setAudioPassThruPcm(pcm(10000));
            headUnit.pressSoftButton(PTT_BUTTON);
        }, () -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
            headUnit.pressSoftButton(PTT_BUTTON);
        }});
        // Disconnecting has no restore, so it stays last.
        conditions.put("connected", new Runnable[] {headUnit::disconnect, null});

        // For each entry: turn it off, wait until the detector stops, then turn it back on and
        // wait until it listens again; a failure names the entry.
        for (Map.Entry<String, Runnable[]> condition : conditions.entrySet()) {
            condition.getValue()[0].run();
            awaitDetector(false, condition.getKey() + " off");
            if (condition.getValue()[1] != null) {
                condition.getValue()[1].run();
                awaitDetector(true, condition.getKey() + " on again");
            }
        }
    }

    @Test
    public void theAssistantsOwnSpeechSayingTheWakeWordDoesNotTrigger() throws Exception {
        HeadUnit headUnit = listeningForTheWakeWord();
        // The user's request holds the wake word; the voice service's answer repeats it.
        headUnit.setAudioPassThruPcm(pcm(1500, 200, 150, 200, 1200));

        headUnit.pressSoftButton(PTT_BUTTON);
        // Once the answer's speech has finished, the detector must be listening again.
        runUntil(() -> mVoice.awaitEvent("SpeechSynthesizer", "SpeechFinished", 0), 15000);
        runUntil(this::isDetectorListening, 3000);

        // One second of running time for any detection; then still one pass-thru and one launch in
        // all, none of them from the wake word.
        pass(1000);
        assertEquals(1, headUnit.getRequests(FunctionID.PERFORM_AUDIO_PASS_THRU).size());
        assertEquals(1, metric("ALEXA_LAUNCHED", ""));
        assertEquals(0, metric("ALEXA_LAUNCHED", "=wakeWord"));
    }

    @Test
    public void aWakeWordEndingOnTheSpeechsLastWholeFrameIsFound() throws Exception {
        // Lets the detection callback reach the controller built in the same expression.
        AtomicReference<PryonWakeWordController> controller = new AtomicReference<>();
        AtomicInteger detections = new AtomicInteger();
        controller.set(new PryonWakeWordController(mApp, new PreferenceHelper(), new PermissionsHelper(),
                new PryonWakeWordDetectorCompat(), keyword -> {
                    detections.incrementAndGet();
                    // On detection, marks the utterance as holding the wake word, which
                    // shouldBlockForUtterance then reports.
                    controller.get().setDoesUtteranceContainWW(true);
                }, new SdlAudioStateController(), mApp.getConnectionController(), new AppPermissionsController(mApp),
                new Observable<>(false), new LocalBroadcaster(mApp), mApp.getMicrophoneStatusTracker(), false));
        // 24 kHz speech whose wake word completes on its 45th and last 10 ms frame once taken down to 16 kHz.
        byte[] speech = new byte[450 * 48];
        // 450 ms × 24 samples/ms × 2 bytes = 21,600 bytes, which is 450 × 48.
        for (int i = 0; i < speech.length / 2; i++) {
            int ms = i / 24;
            // Loud before 200 ms and from 350 ms on, silent in between; flipping every 30 samples
            // at 24 kHz is 1.25 ms, the same 400 Hz as pcm produces at 16 kHz.
            short sample = ms < 200 || ms >= 350 ? (short) ((i / 30) % 2 == 0 ? 12000 : -12000) : 0;
            speech[2 * i] = (byte) sample;
            speech[2 * i + 1] = (byte) (sample >> 8);
        }

        controller.get().checkForWakeWordInUtterance(speech);
        runUntil(() -> detections.get() > 0, 3000);

        assertTrue(controller.get().shouldBlockForUtterance());
        // Once the assistant has finished speaking, the utterance no longer blocks.
        controller.get().alexaFinishedSpeaking();
        assertFalse(controller.get().shouldBlockForUtterance());
    }
}
