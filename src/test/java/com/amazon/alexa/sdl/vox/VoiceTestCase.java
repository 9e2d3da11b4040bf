package com.amazon.alexa.sdl.vox;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.amazon.alexa.sdl.amazonalexaauto.ConnectActivity;
import com.amazon.alexa.sdl.amazonalexaauto.authorization.AmazonLoginHandler;
import com.amazon.alexa.sdl.amazonalexaauto.voicechrome.AnimationState;
import com.amazon.alexa.sdl.testing.HostTestCase;
import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCRequest;
import com.smartdevicelink.proxy.rpc.Show;
import com.smartdevicelink.proxy.rpc.SoftButton;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;

import org.junit.After;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import standin.headunit.HeadUnit;
import standin.voice.VoiceServiceStandIn;

/**
 * A signed-in user in a car: the voice-service stand-in answers the app, the phone shows the home screen, the user
 * signed in through the app's own sign-in and the head unit is connected at HMI_FULL. Records the phone's attention
 * states.
 */
public abstract class VoiceTestCase extends HostTestCase {
    /** The head unit's PTT soft button on the home scene. */
    protected static final int PTT_BUTTON = 1;
    /** 16 kHz, 16-bit mono: bytes per millisecond. */
    protected static final int BYTES_PER_MS = 32;

    protected VoiceServiceStandIn mVoice;
    /** How many times the phone started playing a sound (prompts, tones). */
    protected final AtomicInteger mSoundsStarted = new AtomicInteger();
    protected final List<AnimationState> mPhoneStates = Collections.synchronizedList(new ArrayList<>());

    @Override
    protected void beforeAppStart() throws Exception {
        List<String> endpoints = new ArrayList<>(Constants.ENDPOINT_MAP.values());
        endpoints.addAll(Constants.API_ENDPOINT_MAP.values());
        mVoice = new VoiceServiceStandIn(endpoints);
        mVoice.start();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo sound = new ShadowMediaPlayer.MediaInfo(300, 0);
            sound.scheduleEventAtOffset(1, (player, shadow) -> mSoundsStarted.incrementAndGet());
            return sound;
        });
    }

    /** Unplugs the car, so that the app's voice client and wake word stop before the next test's app starts. */
    @After
    public void leaveTheCar() {
        HeadUnit.getInstance().disconnect();
        idle();
        mVoice.stop();
    }

    /**
     * The phone shows the home screen with the microphone allowed; the user signs in as the app does (or not); the
     * head unit connects.
     */
    protected HeadUnit inTheCar(boolean signIn) throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        mApp.getSharedPreferences(com.amazon.alexa.sdl.amazonalexaauto.Constants.ALEXA_SDL_SAMPLE_PREFERENCES, 0)
                .edit().putBoolean(com.amazon.alexa.sdl.amazonalexaauto.Constants.IS_FIRST_RUN, false).commit();
        Activity home = org.robolectric.Robolectric.buildActivity(ConnectActivity.class).setup().get();
        AmazonLoginHandler.createInstance(home);
        if (signIn) {
            AmazonLoginHandler.getInstance().get().login();
            idle();
        }
        HeadUnit headUnit = connectHeadUnit(HMILevel.HMI_FULL);
        // The sounds the connection plays end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mApp.getAttentionStateListener().getAttentionStateObservable().subscribe(this, mPhoneStates::add);
        return headUnit;
    }

    /** @return how often the metric was counted from the head-unit app with a key holding the given text */
    protected int metric(String counterName, String keyPart) {
        int count = 0;
        for (Map.Entry<String, ?> counter : mApp.getSharedPreferences("com.amazon.alexa.sdl.metrics", 0).getAll()
                .entrySet()) {
            if (counter.getKey().startsWith(counterName + "/SDL_APP") && counter.getKey().contains(keyPart)) {
                count += (Integer) counter.getValue();
            }
        }
        return count;
    }

    /** Lets the main looper and the app's threads run until the condition holds (or fails after the timeout). */
    protected static <T> T runUntil(Callable<T> result, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            T value = result.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out after " + timeoutMs + " ms");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Lets the main looper and the app's threads run for a while. */
    protected static void pass(long ms) throws Exception {
        long until = System.currentTimeMillis() + ms;
        runUntil(() -> System.currentTimeMillis() > until, ms + 1000);
    }

    /** The texts the head unit's PTT button showed, in order, without repeats. */
    protected static List<String> pttButtonTexts(HeadUnit headUnit) {
        List<String> texts = new ArrayList<>();
        for (RPCRequest request : headUnit.getRequests(FunctionID.SHOW)) {
            List<SoftButton> buttons = ((Show) request).getSoftButtons();
            if (buttons == null) {
                continue;
            }
            for (SoftButton button : buttons) {
                if (button.getSoftButtonID() == PTT_BUTTON && button.getText() != null
                        && (texts.isEmpty() || !texts.get(texts.size() - 1).equals(button.getText()))) {
                    texts.add(button.getText());
                }
            }
        }
        return texts;
    }

    /**
     * PCM16 at 16 kHz: the given spans, alternately quiet and loud (a square wave), starting quiet.
     */
    protected static byte[] pcm(int... spansMs) {
        byte[] pcm = new byte[java.util.Arrays.stream(spansMs).sum() * BYTES_PER_MS];
        int at = 0;
        for (int span = 0; span < spansMs.length; span++) {
            for (int i = 0; i < spansMs[span] * BYTES_PER_MS / 2; i++, at += 2) {
                short sample = span % 2 == 1 ? (short) ((i / 20) % 2 == 0 ? 12000 : -12000) : (short) ((i % 7) - 3);
                pcm[at] = (byte) sample;
                pcm[at + 1] = (byte) (sample >> 8);
            }
        }
        return pcm;
    }
}
