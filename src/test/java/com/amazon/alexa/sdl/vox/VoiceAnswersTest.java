/*
 * Checks answers other than speech from the button press to their effects. Tests set up the car,
 * queue directives on mVoice, ask through the PTT button with ask, then wait for results on
 * HeadUnit, on the phone's media players or in the requests mVoice received. beforeAppStart runs
 * before the app is created: it gives the song a length and records every MediaPlayer made, so
 * songPlayer can find the song's player. received filters mVoice's requests by event or picks out
 * capability PUTs, and serveArt serves cover art from a loopback HTTP server that stopArtServer
 * shuts after each test.
 */
package com.amazon.alexa.sdl.vox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.amazon.alexa.sdl.amazonalexaauto.authorization.AmazonLoginHandler;
import com.amazon.alexa.sdl.common.build.BuildFlavor;
import com.amazon.alexa.sdl.common.build.BuildVariables;
import com.amazon.alexa.sdl.common.build.BuildVariantName;
import com.google.gson.JsonObject;
import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.rpc.GPSData;
import com.smartdevicelink.proxy.rpc.enums.AudioStreamingState;
import com.smartdevicelink.proxy.rpc.enums.ButtonName;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.List;

import standin.headunit.HeadUnit;
import standin.voice.StandInDirective;
import standin.voice.VoiceRequest;
import standin.voice.VoiceServiceStandIn;

/**
 * What the voice service answers besides speech, through the head unit and voice service stand-ins: media that plays
 * on the phone and shows on the head unit, its buttons, calls, a second turn, capabilities and location.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VoiceAnswersTest extends VoiceTestCase {
    private static final String SONG_URL = "https://media.example/song.mp3";
    /**
     * Bytes served as the cover art and compared with the file the head unit receives.
     */
    private static final byte[] ART = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    /**
     * Filled by the media player create listener and searched by songPlayer, which holds the
     * list's lock while iterating.
     */
    private final List<MediaPlayer> mPlayers = Collections.synchronizedList(new ArrayList<>());
    /**
     * Null unless the test called serveArt.
     */
    private HttpServer mArtServer;

    @Override
    protected void beforeAppStart() throws Exception {
        super.beforeAppStart();
        // Replaces the 300 ms length set in startHost for every source: the song reports 180000
        // ms, any other source still 300 ms; it must be set before the app is created, which
        // startHost does after this call.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(
                DataSource.toDataSource(SONG_URL).equals(dataSource) ? 180000 : 300, 0));
        // The create listener is static, so stopArtServer clears it after each test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
    }

    @After
    public void stopArtServer() {
        ShadowMediaPlayer.setCreateListener(null);
        if (mArtServer != null) {
            // A delay of 0 stops the server at once without waiting for open exchanges.
            mArtServer.stop(0);
        }
    }

    @Test
    public void playAnswerPlaysOnThePhoneShowsOnTheHeadUnitAndItsButtonsGoBack() throws Exception {
        HeadUnit headUnit = inTheCar(true);
        String artUrl = serveArt();
        // Both directives answer the one turn: Play with REPLACE_ALL starts the song, and
        // RenderPlayerInfo carries the text, the locally served art URL and the 180000 ms length.
        ask(headUnit, StandInDirective.play("REPLACE_ALL", "item-1", "token-1", SONG_URL),
                StandInDirective.renderPlayerInfo("item-1", "Song", "Artist", "Album", artUrl, "Provider",
                        "https://media.example/logo.png", 180000));

        // songPlayer gives null until a player for the song exists; the wait returns that player.
        MediaPlayer song = runUntil(this::songPlayer, 15000);
        runUntil(song::isPlaying, 5000);
        // The title shows once the answer has been spoken.
        runUntil(() -> "Song".equals(headUnit.getMainField(1))
                && Arrays.equals(ART, headUnit.getFileData(headUnit.getGraphic())), 15000);
        assertEquals("MEDIA", headUnit.getLayout());
        assertEquals("Artist", headUnit.getMainField(2));
        assertEquals("Album", headUnit.getMainField(3));
        assertEquals("Provider", headUnit.getMediaTrack());
        // 180000 ms is 3 × 60000 ms, so the clock ends in 0:03:00 and counts up while playing.
        assertTrue(headUnit.getMediaClock(), headUnit.getMediaClock().endsWith(" / 0:03:00 COUNTUP"));
        assertTrue(headUnit.getSubscribedButtons().containsAll(
                Arrays.asList(ButtonName.PLAY_PAUSE, ButtonName.SEEKLEFT, ButtonName.SEEKRIGHT)));

        // The head unit's own audio makes the phone's media yield until the app is audible again.
        headUnit.sendHmiStatus(HMILevel.HMI_FULL, AudioStreamingState.NOT_AUDIBLE);
        runUntil(() -> !song.isPlaying(), 5000);
        headUnit.sendHmiStatus(HMILevel.HMI_FULL, AudioStreamingState.AUDIBLE);
        runUntil(song::isPlaying, 5000);

        // The press must pause the player at once and send PauseCommandIssued, whose context
        // reports the Play's token and PAUSED.
        assertTrue(headUnit.pressButton(ButtonName.PLAY_PAUSE));
        VoiceRequest pause = runUntil(() -> mVoice.awaitEvent("PlaybackController", "PauseCommandIssued", 0), 5000);
        assertFalse(song.isPlaying());
        JsonObject playback = pause.getContextPayload("AudioPlayer", "PlaybackState");
        assertEquals("token-1", playback.get("token").getAsString());
        assertEquals("PAUSED", playback.get("playerActivity").getAsString());
        // After the pause the head unit's clock must switch from COUNTUP to PAUSE.
        runUntil(() -> headUnit.getMediaClock().endsWith(" / 0:03:00 PAUSE"), 5000);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(headUnit.pressButton(ButtonName.SEEKRIGHT));
        runUntil(() -> mVoice.awaitEvent("PlaybackController", "NextCommandIssued", 0), 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(headUnit.pressButton(ButtonName.SEEKLEFT));
        runUntil(() -> mVoice.awaitEvent("PlaybackController", "PreviousCommandIssued", 0), 5000);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // ClearQueue with CLEAR_ALL in a new turn must be answered with PlaybackQueueCleared.
        ask(headUnit, StandInDirective.clearQueue("CLEAR_ALL"));
        runUntil(() -> mVoice.awaitEvent("AudioPlayer", "PlaybackQueueCleared", 0), 15000);
    }

    @Test
    public void signingOutStopsThePhonesMedia() throws Exception {
        MediaPlayer song = playSong(inTheCar(true));

        // Signing out alone, with no directive, must stop the phone's player.
        AmazonLoginHandler.getInstance().get().logout();

        runUntil(() -> !song.isPlaying(), 5000);
    }

    @Test
    public void theCarBecomingAudibleDuringACallWaitsForTheCallToEnd() throws Exception {
        HeadUnit headUnit = inTheCar(true);
        MediaPlayer song = playSong(headUnit);
        TelephonyManager phone = mApp.getSystemService(TelephonyManager.class);

        // With an off-hook call the song pauses when the car is not audible and stays paused for
        // 500 ms after it is audible again; only the call going idle restarts it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        headUnit.sendHmiStatus(HMILevel.HMI_FULL, AudioStreamingState.NOT_AUDIBLE);
        runUntil(() -> !song.isPlaying(), 5000);
        headUnit.sendHmiStatus(HMILevel.HMI_FULL, AudioStreamingState.AUDIBLE);
        pass(500);
        assertFalse(song.isPlaying());

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        runUntil(song::isPlaying, 5000);
    }

    @Test
    public void stopCaptureEndsTheCarMicrophonesRecording() throws Exception {
        HeadUnit headUnit = inTheCar(true);
        // Animation frames wait for the main looper's time, so the car's audio keeps pace while the phone speaks.
        ShadowChoreographer.setPaused(true);
        // The answer opens the microphone for a second turn; StopCapture comes three seconds of speech later.
        mVoice.queueDirective(StandInDirective.expectSpeech(8000));
        mVoice.queueDirective(StandInDirective.speak("token-2", VoiceServiceStandIn.SPEAK_AUDIO_FORMAT,
                new byte[144000]));
        // All three directives are queued for the first turn's answer, in order ExpectSpeech,
        // Speak, StopCapture.
        mVoice.queueDirective(StandInDirective.stopCapture());
        headUnit.setAudioPassThruPcm(pcm(1500, 800, 1200));
        headUnit.pressSoftButton(PTT_BUTTON);
        runUntil(headUnit::isAudioPassThruRunning, 5000);
        // The user keeps talking in the second turn.
        byte[] longAnswer = pcm(200, 8000);
        // Swapped in once the first pass-thru is running, so the reopened microphone in the second
        // turn records this long answer.
        headUnit.setAudioPassThruPcm(longAnswer);

        runUntil(() -> headUnit.getRequests(FunctionID.PERFORM_AUDIO_PASS_THRU).size() == 2, 15000);
        runUntil(() -> received("SpeechRecognizer", "Recognize").size() == 2, 10000);
        runUntil(() -> !headUnit.isAudioPassThruRunning(), 1000);
        // The second Recognize must carry less than half of the 200 + 8000 ms answer, showing
        // StopCapture ended the recording early.
        assertTrue(received("SpeechRecognizer", "Recognize").get(1).getAudio().length < longAnswer.length / 2);
    }

    @Test
    public void dialAnswerCallsThroughTheHeadUnit() throws Exception {
        HeadUnit headUnit = inTheCar(true);
        ask(headUnit, StandInDirective.dial("call-1", "+15551234567"));

        // The Dial answer must show up as a number dialled through the head unit.
        runUntil(() -> !headUnit.getDialNumbers().isEmpty(), 15000);
        assertEquals("+15551234567", headUnit.getDialNumbers().get(0).getNumber());
    }

    @Test
    public void expectSpeechOpensTheCarMicrophoneAgain() throws Exception {
        HeadUnit headUnit = inTheCar(true);
        ShadowChoreographer.setPaused(true);
        // ExpectSpeech is queued for the first turn, so the microphone opens again once that
        // turn's answer is done.
        mVoice.queueDirective(StandInDirective.expectSpeech(8000));
        headUnit.setAudioPassThruPcm(pcm(1500, 800, 1200));
        headUnit.pressSoftButton(PTT_BUTTON);
        runUntil(headUnit::isAudioPassThruRunning, 5000);
        // What the user says when the microphone opens again, after the answer is spoken.
        byte[] answer = pcm(1500, 600, 1200);
        headUnit.setAudioPassThruPcm(answer);

        runUntil(() -> headUnit.getRequests(FunctionID.PERFORM_AUDIO_PASS_THRU).size() == 2, 15000);
        runUntil(() -> received("SpeechRecognizer", "Recognize").size() == 2, 15000);
        byte[] sent = received("SpeechRecognizer", "Recognize").get(1).getAudio();
        // The second turn's audio must be a prefix of the new PCM, proving the reopened microphone
        // sent the second answer, not the first.
        assertArrayEquals(Arrays.copyOf(answer, sent.length), sent);
    }

    @Test
    public void capabilitiesArePublishedOnSignInAndAgainOnlyAfterAChange() throws Exception {
        inTheCar(true);
        // received(null, null) counts PUTs: exactly one capabilities publish after sign-in.
        runUntil(() -> received(null, null).size() == 1, 10000);
        VoiceRequest first = received(null, null).get(0);
        assertEquals("api.amazonalexa.com", first.getHost());
        assertTrue(first.getBodyUtf8().contains("\"interface\":\"PlaybackController\""));

        // The app checks the sign-in again (as each start does): nothing changed, nothing is sent.
        AmazonLoginHandler.getInstance().get().checkLoginStatus();
        pass(2000);
        assertEquals(1, received(null, null).size());

        // Sign out, then unblock requests and sign in again; this fresh sign-in must bring a
        // second publish.
        AmazonLoginHandler.getInstance().get().logout();
        idle();
        AmazonLoginHandler.getInstance().get().setShouldBlockRequests(false);
        AmazonLoginHandler.getInstance().get().login();
        runUntil(() -> received(null, null).size() == 2, 10000);
    }

    @Test
    public void unhandledAndMalformedDirectivesAreReportedAtTheNewEndpoint() throws Exception {
        HeadUnit headUnit = inTheCar(true);
        JsonObject noContent = new JsonObject();
        noContent.addProperty("audioItemId", "item-1");
        // SetEndpoint comes first in the answer, given with a trailing slash, so the reports for
        // the three directives after it must go to the new endpoint's host.
        ask(headUnit, StandInDirective.setEndpoint(Constants.EU_ENDPOINT + "/"),
                StandInDirective.plain("Alerts", "SetAlert", new JsonObject()),
                StandInDirective.plain("TemplateRuntime", "RenderPlayerInfo", noContent),
                StandInDirective.plain("PhoneCallController", "Dial", new JsonObject()));

        // One report each: SetAlert is unsupported, RenderPlayerInfo lacks its content, and Dial
        // has an empty payload.
        runUntil(() -> received("System", "ExceptionEncountered").size() == 3, 15000);
        List<String> seen = new ArrayList<>();
        for (VoiceRequest report : received("System", "ExceptionEncountered")) {
            JsonObject payload = report.getEventPayload();
            // The regex keeps only the directive's name from the unparsed JSON, so a directive
            // named SetAlert yields SetAlert.
            seen.add(report.getHost() + " " + payload.getAsJsonObject("error").get("type").getAsString() + " "
                    + payload.get("unparsedDirective").getAsString().replaceAll(".*\"name\":\"(\\w+)\".*", "$1"));
        }
        assertEquals(Arrays.asList("avs-alexa-eu.amazon.com UNSUPPORTED_OPERATION SetAlert",
                "avs-alexa-eu.amazon.com UNEXPECTED_INFORMATION_RECEIVED RenderPlayerInfo",
                "avs-alexa-eu.amazon.com UNEXPECTED_INFORMATION_RECEIVED Dial"), seen);
        // The malformed Dial must never reach the head unit.
        assertTrue(headUnit.getDialNumbers().isEmpty());
    }

    /**
     * This build (Lexus) sends the phone's location, which only Google Play services gives and the host lacks; the
     * head unit's GPS goes with Recognize in the builds for other cars, so the run is made such a build.
     */
    @Test
    public void recognizeCarriesTheHeadUnitsLocationInBuildsThatUseIt() throws Exception {
        HeadUnit headUnit = inTheCar(true);
        BuildVariables lexus = BuildVariables.getInstance();
        // Replaces the build singleton with the development flavor and variant, copying every
        // other value from the current build.
        BuildVariables.createInstance(false, lexus.getApplicationId(), lexus.getBuildType(), BuildFlavor.DEVELOPMENT_DEBUG,
                lexus.getVersionCode(), lexus.getVersionName(), BuildVariantName.ALEXA_AUTO_DEV, lexus.getMinSdlVersion(),
                lexus.getMinMsgVersion());
        GPSData gps = new GPSData();
        gps.setLatitudeDegrees(47.6);
        gps.setLongitudeDegrees(-122.3);
        gps.setSpeed(72.0);
        // The head unit's GPS reaches the app before the question, so Recognize's context can
        // carry it.
        headUnit.sendGps(gps);
        idle();

        // ask with no directives just returns this turn's Recognize, whose Geolocation context is
        // read.
        JsonObject location = ask(headUnit).getContextPayload("Geolocation", "GeolocationState");

        assertNotNull(location);
        assertEquals(47.6, number(location, "coordinate", "latitudeInDegrees"), 1e-9);
        assertEquals(-122.3, number(location, "coordinate", "longitudeInDegrees"), 1e-9);
        // 72 km/h ÷ 3.6 = 20 m/s.
        assertEquals(20.0, number(location, "speed", "speedInMetersPerSecond"), 1e-9); // 72 km/h
    }

    private static double number(JsonObject json, String object, String key) {
        return json.getAsJsonObject(object).get(key).getAsDouble();
    }

    /** The user asks with the head unit's PTT button; the voice service answers with speech and the directives. */
    private VoiceRequest ask(HeadUnit headUnit, StandInDirective... answer) throws Exception {
        // Directives are queued before the press, so they form this turn's answer.
        for (StandInDirective directive : answer) {
            mVoice.queueDirective(directive);
        }
        // Counting earlier Recognize events first makes the result this turn's: with one earlier
        // turn, asked is 1 and get(1) is returned.
        int asked = received("SpeechRecognizer", "Recognize").size();
        // The same PCM for every question: 1500 ms quiet, 800 ms speech, 1200 ms closing silence.
        headUnit.setAudioPassThruPcm(pcm(1500, 800, 1200));
        headUnit.pressSoftButton(PTT_BUTTON);
        runUntil(() -> received("SpeechRecognizer", "Recognize").size() > asked, 15000);
        return received("SpeechRecognizer", "Recognize").get(asked);
    }

    /** The user asks for a song; it plays on the phone. */
    private MediaPlayer playSong(HeadUnit headUnit) throws Exception {
        ask(headUnit, StandInDirective.play("REPLACE_ALL", "item-1", "token-1", SONG_URL));
        MediaPlayer song = runUntil(this::songPlayer, 15000);
        runUntil(song::isPlaying, 5000);
        return song;
    }

    private MediaPlayer songPlayer() {
        // The list's own lock must be held while iterating a synchronized list, since the create
        // listener may add players meanwhile.
        synchronized (mPlayers) {
            for (MediaPlayer player : mPlayers) {
                // Matching by data source picks the song's player out of every player the app
                // created.
                if (DataSource.toDataSource(SONG_URL).equals(shadowOf(player).getDataSource())) {
                    return player;
                }
            }
        }
        // Null means no song player yet, so a wait on this method keeps waiting.
        return null;
    }

    /** @return the requests received with that event, or, for a null name, the capabilities PUTs */
    private List<VoiceRequest> received(String namespace, String name) {
        List<VoiceRequest> found = new ArrayList<>();
        for (VoiceRequest request : mVoice.getRequests()) {
            // With a null name the namespace is ignored and every PUT counts.
            if (name == null ? "PUT".equals(request.getMethod()) : request.isEvent(namespace, name)) {
                found.add(request);
            }
        }
        return found;
    }

    /** Serves the cover art over plain HTTP on this machine. */
    private String serveArt() throws Exception {
        // Port 0 lets the system choose a free loopback port; a backlog of 0 takes the system
        // default.
        mArtServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mArtServer.createContext("/art.png", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            // The exact length goes out first; try-with-resources then closes the body, which ends
            // the exchange.
            exchange.sendResponseHeaders(200, ART.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(ART);
            }
        });
        mArtServer.start();
        // The URL carries the port actually bound, read back from the running server.
        return "http://127.0.0.1:" + mArtServer.getAddress().getPort() + "/art.png";
    }
}
