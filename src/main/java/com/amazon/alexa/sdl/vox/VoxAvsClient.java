/*
 * Sends events to the voice service over HTTP and hands the directives in each multipart answer to
 * the responders registered in the constructor. The public calls only queue work on three
 * single-thread daemon executors: one for recognitions, one for events and capability publishing,
 * one for directives. Events and capability publishing therefore run one at a time, and an
 * answer's directives are handled in the order they arrived. A recognition waits for the first
 * microphone bytes, then streams the audio as the request body while the call is open. Each
 * directive is looked up by "namespace.name" in the factory map, built with the answer as its
 * attachment source, and passed to the composite responder. Nothing is sent until start() sets the
 * started flag, and stop() clears it again.
 */
package com.amazon.alexa.sdl.vox;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.amazon.alexa.sdl.ButtonPressedState;
import com.amazon.alexa.sdl.MicrophoneControllerFactory;
import com.amazon.alexa.sdl.SdlApplicationManager;
import com.amazon.alexa.sdl.SdlPlaybackCommand;
import com.amazon.alexa.sdl.common.LocalBroadcaster;
import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.amazon.alexa.sdl.media.ActiveMediaTrackRegister;
import com.amazon.alexa.sdl.media.MediaDataCache;
import com.amazon.alexa.sdl.media.SdlMediaController;
import com.amazon.alexa.sdl.vox.capabilities.DcfCapabilitiesManager;
import com.amazon.alexa.sdl.vox.capabilities.HashBasedCapabilitiesPublishingPredicate;
import com.amazon.alexa.sdl.vox.capabilities.Hasher;
import com.amazon.alexa.sdl.vox.channel.IdempotentChannel;
import com.amazon.alexa.sdl.vox.comms.DialDirective;
import com.amazon.alexa.sdl.vox.comms.DialResponder;
import com.amazon.alexa.sdl.vox.media.EndDetectionOnlyPCM16SpeechSource;
import com.amazon.alexa.sdl.vox.media.MediaPlayerPluginListener;
import com.amazon.alexa.sdl.vox.media.PhoneMediaPlayer;
import com.amazon.alexa.sdl.vox.wakeword.PryonWakeWordController;
import com.amazon.alexa.voice.core.AudioSource;
import com.amazon.alexa.voice.core.Consumable;
import com.amazon.alexa.voice.core.Directive;
import com.amazon.alexa.voice.core.VoiceResponder;
import com.amazon.alexa.voice.core.capabilities.Capability;
import com.amazon.alexa.voice.core.capabilities.DeviceCapabilities;
import com.amazon.alexa.voice.core.capabilities.DeviceCapabilitiesPublisher;
import com.amazon.alexa.voice.core.channel.Channel;
import com.amazon.alexa.voice.core.channel.ChannelCoordinator;
import com.amazon.alexa.voice.core.http.TLSv12HttpClient;
import com.amazon.alexa.voice.core.processor.superbowl.AccessTokenProvider;
import com.amazon.alexa.voice.core.processor.superbowl.Content;
import com.amazon.alexa.voice.core.processor.superbowl.ContentProvider;
import com.amazon.alexa.voice.core.processor.superbowl.ContextResolver;
import com.amazon.alexa.voice.core.processor.superbowl.SuperbowlDirective;
import com.amazon.alexa.voice.core.processor.superbowl.SuperbowlEvent;
import com.amazon.alexa.voice.core.processor.superbowl.context.GeolocationContext;
import com.amazon.alexa.voice.core.processor.superbowl.directives.AudioClearQueueDirective;
import com.amazon.alexa.voice.core.processor.superbowl.directives.AudioPlayDirective;
import com.amazon.alexa.voice.core.processor.superbowl.directives.DirectiveBaseFactory;
import com.amazon.alexa.voice.core.processor.superbowl.directives.ExpectSpeechDirective;
import com.amazon.alexa.voice.core.processor.superbowl.directives.SetEndpointDirective;
import com.amazon.alexa.voice.core.processor.superbowl.directives.StopCaptureDirective;
import com.amazon.alexa.voice.core.processor.superbowl.directives.SynthesizeSpeechDirective;
import com.amazon.alexa.voice.core.processor.superbowl.events.ExceptionEncounteredEvent;
import com.amazon.alexa.voice.core.processor.superbowl.events.ExpectSpeechTimedOutEvent;
import com.amazon.alexa.voice.core.processor.superbowl.events.NextCommandIssuedEvent;
import com.amazon.alexa.voice.core.processor.superbowl.events.PauseCommandIssuedEvent;
import com.amazon.alexa.voice.core.processor.superbowl.events.PlayCommandIssuedEvent;
import com.amazon.alexa.voice.core.processor.superbowl.events.PreviousCommandIssuedEvent;
import com.amazon.alexa.voice.core.processor.superbowl.events.RecognizeSpeechEvent;
import com.amazon.alexa.voice.core.responders.CompositeResponder;
import com.amazon.alexa.voice.superbowl.plugins.AudioPlayerPlugin;
import com.amazon.alexa.voice.superbowl.plugins.EventSender;
import com.amazon.alexa.voice.superbowl.plugins.SpeechRecognizerPlugin;
import com.amazon.alexa.voice.superbowl.plugins.SpeechSynthesizerPlugin;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;

/**
 * The voice client. It sends events to the voice service and handles the directives that come
 * back.
 * <p>
 * Wire: each event is a {@code POST <endpoint>/v20160207/events} with
 * {@code Authorization: Bearer <access token>} and a multipart/form-data body. Its part
 * {@code metadata} (application/json) is {@code {"context":[…],"event":{"header":{…},"payload":{…}}}};
 * a Recognize event adds the part {@code audio} (application/octet-stream, 16-bit little-endian
 * mono PCM at 16 kHz), streamed while the user speaks. The answer is 204 (nothing) or 200 with a
 * multipart body: application/json parts hold {@code {"directive":{"header":{"namespace","name",
 * "messageId","dialogRequestId"?},"payload":{…}}}}, other parts are attachments named by their
 * Content-ID, which {@code cid:} URLs refer to. Speak audio is 16-bit mono PCM at 24 kHz.
 * <p>
 * The endpoint is the one the "menu_avs_endpoint" setting selects, until System.SetEndpoint
 * changes it. A directive nobody handles, or one that cannot be parsed, is answered with
 * System.ExceptionEncountered.
 */
public class VoxAvsClient implements EventSender {
    private static final String TAG = VoxAvsClient.class.getSimpleName();

    /**
     * Path of the events resource under the endpoint.
     */
    private static final String EVENTS_PATH = "/v20160207/events";

    /**
     * Must match the 16 kHz mono PCM16 format declared in the Recognize event; the end detector is
     * told the same rate.
     */
    private static final int SAMPLE_RATE_HZ = 16000;
    /**
     * At 16000 samples/s × 2 bytes per sample, 3200 bytes is 100 ms of audio. It sizes both the
     * first-audio wait and each streamed chunk.
     */
    private static final int AUDIO_CHUNK_BYTES = 3200;
    /**
     * Sleep between reads that return 0 bytes, so waiting for microphone audio does not spin the
     * thread.
     */
    private static final long AUDIO_POLL_MS = 10;
    /**
     * Ids and priorities of the two channels attached to the coordinator in the constructor: the
     * head unit's own audio and the phone's media.
     */
    private static final int EXTERNAL_CHANNEL_ID = 1;
    private static final int EXTERNAL_CHANNEL_PRIORITY = 100;
    private static final int CONTENT_CHANNEL_ID = 2;
    private static final int CONTENT_CHANNEL_PRIORITY = 300;
    /**
     * Type of the "metadata" part that carries the event JSON with its context.
     */
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=UTF-8");
    /**
     * Type of the "audio" part of a Recognize event: raw PCM bytes.
     */
    private static final MediaType AUDIO_TYPE = MediaType.parse("application/octet-stream");
    /**
     * Every interface in the list below is published at this one version.
     */
    private static final String CAPABILITY_VERSION = "1.0";
    /**
     * The eight interfaces publishCapabilities sends, in this order.
     */
    private static final List<String> CAPABILITY_INTERFACES = ImmutableList.of("AudioPlayer",
            "Geolocation", "PhoneCallController", "PlaybackController", "SpeechRecognizer",
            "SpeechSynthesizer", "System", "TemplateRuntime");
    /**
     * Returned by sendRecognize when no audio came, so its caller always gets a runnable it can
     * run.
     */
    private static final Runnable NOTHING = () -> { };

    /**
     * Used with the preference helper to read the endpoint setting on every post.
     */
    private final Context mContext;
    private final PreferenceHelper mPreferenceHelper;
    private final OkHttpClient mHttpClient;
    private final AccessTokenProvider mAccessTokenProvider;
    /**
     * Gives the head unit's active pass-through audio for each recognition.
     */
    private final VoxAvsSdlAudioConsumer mAudioConsumer;
    private final ContextResolver<GeolocationContext> mLocationContextResolver;
    private final DcfCapabilitiesManager mCapabilitiesManager;
    private final SpeechRecognizerPlugin mSpeechRecognizer;
    private final SpeechSynthesizerPlugin mSpeechSynthesizer;
    private final AudioPlayerPlugin mAudioPlayer;
    /**
     * Dispatches each directive by its class to the responder added in register().
     */
    private final CompositeResponder mResponder = new CompositeResponder();
    /**
     * Keys are "namespace.name", built the same way in register() and in handleDirective().
     */
    private final Map<String, DirectiveBaseFactory<?>> mFactories = new HashMap<>();
    /**
     * Activated and released by the head unit; while it is active, the content channel, and with
     * it the media's focus, yields.
     */
    private final IdempotentChannel mExternalChannel;
    /**
     * Single-thread executors run their tasks in submission order; the recognize one also does the
     * blocking wait for first audio.
     */
    private final ExecutorService mRecognizeExecutor = newExecutor("VoxRecognize");
    private final ExecutorService mEventExecutor = newExecutor("VoxEvents");
    private final ExecutorService mDirectiveExecutor = newExecutor("VoxDirectives");

    /**
     * Volatile because start/stop run on the caller's thread while the executors read it. It
     * starts false, so nothing is sent before start().
     */
    private volatile boolean mStarted;
    /**
     * Set only by SetEndpoint and kept for this instance's lifetime; when set, it wins over the
     * endpoint setting.
     */
    private volatile String mEndpointOverride;
    /**
     * Holds the Recognize HTTP call only while post() runs it, so cancelSpeechRecognition can
     * abort the blocking request from another thread; null at other times.
     */
    private volatile Call mRecognizeCall;

    /**
     * Builds the client with the app's own listeners, media player, call handling, capability
     * publishing and access token (read from the default shared preferences under
     * {@link Constants#ACCESS_TOKEN_PREFERENCE}); events go out through TLSv12HttpClient.
     *
     * @param context the application context
     * @param applicationManager shows listening, processing and speaking; places calls
     * @param mediaController shows the media on the head unit
     * @param microphoneControllerFactory gives the head unit's microphone
     * @param audioConsumer receives the head unit's microphone audio; shared with the microphone
     * @param wakeWordController paused while listening; checks the assistant's speech
     * @param buttonPressedState reset when an interaction ends
     * @param locationContextResolver gives the location sent with Recognize events
     */
    public VoxAvsClient(@NonNull Context context,
                        @NonNull SdlApplicationManager applicationManager,
                        @NonNull SdlMediaController mediaController,
                        @NonNull MicrophoneControllerFactory microphoneControllerFactory,
                        @NonNull VoxAvsSdlAudioConsumer audioConsumer,
                        @NonNull PryonWakeWordController wakeWordController,
                        @NonNull ButtonPressedState buttonPressedState,
                        @NonNull ContextResolver<GeolocationContext> locationContextResolver) {
        // Builds the app's own listeners and players; the same audio consumer goes both to this
        // client and to the recognize listener that drives the microphone.
        this(context, new PreferenceHelper(), TLSv12HttpClient.create(),
                new PreferenceAccessTokenProvider(context, new PreferenceHelper()),
                audioConsumer,
                new SdlRecognizeSpeechListener(applicationManager, microphoneControllerFactory,
                        audioConsumer, wakeWordController, buttonPressedState),
                new SdlSynthesizeSpeechListener(applicationManager, wakeWordController,
                        new LocalBroadcaster(context)),
                new PhoneMediaPlayer(context),
                mediaController,
                buttonPressedState,
                new DialResponder(applicationManager),
                locationContextResolver);
    }

    /**
     * Adds the parts that need the phone player or the shared preferences. The one media listener
     * both hears the AudioPlayer plugin and renders player information.
     */
    private VoxAvsClient(Context context, PreferenceHelper preferenceHelper, OkHttpClient httpClient,
                         AccessTokenProvider accessTokenProvider, VoxAvsSdlAudioConsumer audioConsumer,
                         SpeechRecognizerPlugin.RecognizeSpeechListener recognizeSpeechListener,
                         SpeechSynthesizerPlugin.SynthesizeSpeechListener synthesizeSpeechListener,
                         PhoneMediaPlayer mediaPlayer, SdlMediaController mediaController,
                         ButtonPressedState buttonPressedState, VoiceResponder dialResponder,
                         ContextResolver<GeolocationContext> locationContextResolver) {
        this(context, preferenceHelper, httpClient, accessTokenProvider, audioConsumer,
                recognizeSpeechListener, synthesizeSpeechListener, mediaPlayer,
                new MediaPlayerPluginListener(MediaDataCache.getInstance(),
                        ActiveMediaTrackRegister.getInstance(), mediaController, mediaPlayer,
                        buttonPressedState),
                dialResponder, locationContextResolver,
                createCapabilitiesManager(preferenceHelper.getDefaultSharedPreferences(context),
                        httpClient, accessTokenProvider));
    }

    /**
     * Builds the client and its plugins from the given parts.
     *
     * @param context the application context
     * @param preferenceHelper gives the settings (endpoint)
     * @param httpClient sends the events, e.g. TLSv12HttpClient.create()
     * @param accessTokenProvider gives the signed-in user's access token
     * @param audioConsumer receives the head unit's microphone audio
     * @param recognizeSpeechListener hears the recognition steps
     * @param synthesizeSpeechListener hears the speech output states
     * @param mediaPlayer plays AudioPlayer streams
     * @param mediaPlayerListener hears media items and player information
     * @param dialResponder handles PhoneCallController.Dial
     * @param locationContextResolver gives the location sent with Recognize events
     * @param capabilitiesManager publishes the device capabilities
     */
    private VoxAvsClient(@NonNull Context context,
                        @NonNull PreferenceHelper preferenceHelper,
                        @NonNull OkHttpClient httpClient,
                        @NonNull AccessTokenProvider accessTokenProvider,
                        @NonNull VoxAvsSdlAudioConsumer audioConsumer,
                        @NonNull SpeechRecognizerPlugin.RecognizeSpeechListener recognizeSpeechListener,
                        @NonNull SpeechSynthesizerPlugin.SynthesizeSpeechListener synthesizeSpeechListener,
                        @NonNull AudioPlayerPlugin.Player mediaPlayer,
                        @NonNull MediaPlayerPluginListener mediaPlayerListener,
                        @NonNull VoiceResponder dialResponder,
                        @NonNull ContextResolver<GeolocationContext> locationContextResolver,
                        @NonNull DcfCapabilitiesManager capabilitiesManager) {
        mContext = Preconditions.checkNotNull(context);
        mPreferenceHelper = Preconditions.checkNotNull(preferenceHelper);
        mHttpClient = Preconditions.checkNotNull(httpClient);
        mAccessTokenProvider = Preconditions.checkNotNull(accessTokenProvider);
        mAudioConsumer = Preconditions.checkNotNull(audioConsumer);
        mLocationContextResolver = Preconditions.checkNotNull(locationContextResolver);
        mCapabilitiesManager = Preconditions.checkNotNull(capabilitiesManager);
        // The synthesizer and the audio player get this client as their EventSender, so their
        // events also go through sendEvent and its started check.
        mSpeechRecognizer = new SpeechRecognizerPlugin(Preconditions.checkNotNull(recognizeSpeechListener));
        mSpeechSynthesizer = new SpeechSynthesizerPlugin(
                Preconditions.checkNotNull(synthesizeSpeechListener), this);
        mAudioPlayer = new AudioPlayerPlugin(Preconditions.checkNotNull(mediaPlayerListener),
                Preconditions.checkNotNull(mediaPlayer), this);
        // The media listener also serves as this plugin's RenderPlayerInfoListener, so player
        // information reaches the same object as the media items.
        final RenderPlayerInfoPlugin renderPlayerInfoPlugin = new RenderPlayerInfoPlugin(mediaPlayerListener);

        // Each registration pairs a factory under "namespace.name" with a responder for the
        // directive class. AudioPlay and AudioClearQueue both go to the one audio player plugin.
        register(SynthesizeSpeechDirective.NAMESPACE, SynthesizeSpeechDirective.NAME,
                new SynthesizeSpeechDirective.Factory(), mSpeechSynthesizer, SynthesizeSpeechDirective.class);
        register(AudioPlayDirective.NAMESPACE, AudioPlayDirective.NAME,
                new AudioPlayDirective.Factory(), mAudioPlayer, AudioPlayDirective.class);
        register(AudioClearQueueDirective.NAMESPACE, AudioClearQueueDirective.NAME,
                new AudioClearQueueDirective.Factory(), mAudioPlayer, AudioClearQueueDirective.class);
        register(RenderPlayerInfoDirective.NAMESPACE, RenderPlayerInfoDirective.NAME,
                renderPlayerInfoPlugin.getDirectiveFactory(), renderPlayerInfoPlugin.getResponder(),
                RenderPlayerInfoDirective.class);
        register(DialDirective.NAMESPACE, DialDirective.NAME, new DialDirective.Factory(),
                Preconditions.checkNotNull(dialResponder), DialDirective.class);
        // ExpectSpeech is handled here, because it has to start a new recognition on this client's
        // executor.
        register(ExpectSpeechDirective.NAMESPACE, ExpectSpeechDirective.NAME,
                new ExpectSpeechDirective.Factory(), this::onExpectSpeech, ExpectSpeechDirective.class);
        // Accepting marks the directive done, so a later reject() of it sends no exception event.
        register(StopCaptureDirective.NAMESPACE, StopCaptureDirective.NAME,
                new StopCaptureDirective.Factory(), directive -> {
                    mSpeechRecognizer.stopCapture();
                    directive.accept();
                }, StopCaptureDirective.class);
        // Trailing slashes are stripped before EVENTS_PATH is appended: an endpoint ending in "/"
        // would otherwise give "//v20160207/events". The endpoint takes effect from the next post.
        register(SetEndpointDirective.NAMESPACE, SetEndpointDirective.NAME,
                new SetEndpointDirective.Factory(), directive -> {
                    mEndpointOverride = ((SetEndpointDirective) directive.get()).getEndpoint()
                            .replaceAll("/+$", "");
                    directive.accept();
                }, SetEndpointDirective.class);

        // The media yields (pauses) while the external channel, the head unit's own audio, is
        // active, and comes back when it is released.
        final ChannelCoordinator channelCoordinator = new ChannelCoordinator();
        mExternalChannel = new IdempotentChannel(EXTERNAL_CHANNEL_ID, EXTERNAL_CHANNEL_PRIORITY);
        final Channel contentChannel = new Channel(CONTENT_CHANNEL_ID, CONTENT_CHANNEL_PRIORITY);
        // The audio player has focus only while the content channel is FOREGROUND; every other
        // state takes focus away.
        contentChannel.addListener((channel, state) ->
                mAudioPlayer.setFocus(state == Channel.State.FOREGROUND));
        channelCoordinator.attach(mExternalChannel.getVoxChannel());
        channelCoordinator.attach(contentChannel);
        // The content channel is activated at once, so the media has focus from construction until
        // the external channel is activated.
        contentChannel.acquireActivation();
    }

    /**
     * Static so it can run inside the this(...) argument list before the instance exists. One Gson
     * and one Hasher are shared by the publishing predicate and the manager.
     */
    private static DcfCapabilitiesManager createCapabilitiesManager(SharedPreferences preferences,
                                                                    OkHttpClient httpClient,
                                                                    AccessTokenProvider accessTokenProvider) {
        final Gson gson = new Gson();
        final Hasher hasher = new Hasher();
        return new DcfCapabilitiesManager(new DeviceCapabilitiesPublisher(httpClient, accessTokenProvider,
                gson, new HashBasedCapabilitiesPublishingPredicate(preferences, hasher, gson)),
                preferences, gson, hasher);
    }

    /**
     * Lets the client take speech requests and send events. Calling it again does nothing.
     */
    public void start() {
        // Only sets the flag; no thread, call or audio is started here.
        mStarted = true;
    }

    /**
     * Stops all voice activity: recognition, speech and media. Calling it again does nothing.
     */
    public void stop() {
        // The flag is cleared first, so requests made from now on are refused. Tasks already
        // queued on the executors are not removed and still run.
        mStarted = false;
        cancelSpeechRecognition();
        cancelSpeechSynthesis();
        mAudioPlayer.stop();
    }

    /**
     * Starts a push-to-talk recognition with the head unit's microphone audio. Ignored while
     * stopped.
     */
    public void requestSpeech() {
        if (!mStarted) {
            Log.w(TAG, "Speech requested while the client is stopped; ignored");
            return;
        }
        // A push-to-talk has no timeout of its own (null means the source's default) and is not an
        // answer to ExpectSpeech.
        mRecognizeExecutor.execute(() -> recognize(null, false));
    }

    /**
     * Cancels the recognition in progress, if any.
     */
    public void cancelSpeechRecognition() {
        // The plugin is cancelled before the HTTP call. The field is copied to a local because
        // post() may clear it at any moment from another thread.
        mSpeechRecognizer.cancel();
        final Call call = mRecognizeCall;
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Stops the speech being played, if any.
     */
    public void cancelSpeechSynthesis() {
        mSpeechSynthesizer.cancel();
    }

    /**
     * Sends the head unit's playback button as a PlaybackController event. Play and pause also
     * act on the phone's player at once.
     *
     * @param command the button
     */
    public void issuePlaybackCommand(SdlPlaybackCommand command) {
        // A null command makes the switch throw NullPointerException. Only PLAY and PAUSE act on
        // the local player; NEXT and PREVIOUS are left to the service's directives.
        switch (command) {
            case PLAY:
                // The local player resumes even when sendEvent then drops the event because the
                // client is stopped.
                mAudioPlayer.resume();
                sendEvent(new PlayCommandIssuedEvent.Builder().build());
                break;
            case PAUSE:
                mAudioPlayer.pause();
                sendEvent(new PauseCommandIssuedEvent.Builder().build());
                break;
            case NEXT:
                sendEvent(new NextCommandIssuedEvent.Builder().build());
                break;
            case PREVIOUS:
                sendEvent(new PreviousCommandIssuedEvent.Builder().build());
                break;
            default:
                Log.w(TAG, "Unknown playback command " + command);
                break;
        }
    }

    /**
     * The head unit plays its own audio: the phone's media yields.
     */
    public void activateExternalChannel() {
        mExternalChannel.activate();
    }

    /**
     * The head unit plays the app again: the phone's media comes back.
     */
    public void releaseExternalChannel() {
        mExternalChannel.deactivate();
    }

    /**
     * Publishes the device capabilities on a worker thread (not again while unchanged).
     */
    public void publishCapabilities() {
        // Runs on the event executor, so publishing is serialized with event posts and never
        // blocks the caller.
        mEventExecutor.execute(() -> {
            final List<Capability> capabilities = new ArrayList<>();
            for (String interfaceName : CAPABILITY_INTERFACES) {
                capabilities.add(new Capability(interfaceName, CAPABILITY_VERSION));
            }
            mCapabilitiesManager.publish(new DeviceCapabilities(capabilities));
        });
    }

    /**
     * Forgets which capabilities were published, so the next sign-in publishes them again.
     */
    public void removeStoredCapabilitiesHashes() {
        // Runs on the calling thread, unlike publishCapabilities.
        mCapabilitiesManager.removeCapabilitiesHashes();
    }

    /**
     * Sends the event on a worker thread and handles the directives of its answer. Ignored while
     * stopped.
     */
    @Override
    public void sendEvent(final SuperbowlEvent event) {
        // The flag is checked when the call is made; an event already queued before stop() is
        // still posted.
        if (!mStarted) {
            Log.w(TAG, "Event while the client is stopped; not sent: " + event);
            return;
        }
        // The event carries no location context. Failures are only logged: no retry, and no
        // exception event goes to the service.
        mEventExecutor.execute(() -> {
            try {
                handleAnswer(post(event, collectContext(false), null, false));
            } catch (IOException | JSONException | RuntimeException e) {
                Log.e(TAG, "Sending " + event + " failed", e);
            }
        });
    }

    /**
     * The factory is keyed by namespace and name for lookup, while the responder is keyed by
     * directive class for dispatch.
     */
    private void register(String namespace, String name, DirectiveBaseFactory<?> factory,
                          VoiceResponder responder, Class<? extends Directive> directiveClass) {
        mFactories.put(namespace + "." + name, factory);
        mResponder.add(responder, directiveClass);
    }

    /**
     * The timeout is read and the directive accepted before the recognition is queued. When
     * stopped, the directive is still accepted but no recognition starts.
     */
    private void onExpectSpeech(Consumable<Directive> directive) {
        final long timeoutMs = ((ExpectSpeechDirective) directive.get()).getTimeoutInMilliseconds();
        directive.accept();
        if (mStarted) {
            mRecognizeExecutor.execute(() -> recognize(timeoutMs, true));
        }
    }

    /**
     * Runs one recognition on the recognize thread.
     *
     * @param timeoutMs how long to wait for speech, or null for the default
     * @param expectingSpeech true when the service asked for it (ExpectSpeech)
     */
    private void recognize(@Nullable Long timeoutMs, final boolean expectingSpeech) {
        // A new dialog request id for each recognition ties the Recognize event to the directives
        // answering it.
        final String dialogRequestId = UUID.randomUUID().toString();
        // Set by the source's speech-timeout callback. sendRecognize reads it to tell a timeout
        // from audio that simply ended.
        final AtomicBoolean timedOut = new AtomicBoolean();
        final EndDetectionOnlyPCM16SpeechSource.Builder speech = new EndDetectionOnlyPCM16SpeechSource
                .Builder(mAudioConsumer.getActiveSdlPassThruAudioSource())
                .sampleRate(SAMPLE_RATE_HZ)
                .onSpeechTimeout(() -> timedOut.set(true));
        // Without a timeout the builder keeps its own default.
        if (timeoutMs != null) {
            speech.audioTimeoutMillis(timeoutMs);
        }
        // The callback gets the end-detected audio source and returns the work to run once the
        // answer is in.
        mSpeechRecognizer.recognize(speech.build(), false,
                audio -> sendRecognize(audio, dialogRequestId, expectingSpeech, timedOut));
    }

    /**
     * Waits for speech, then streams it as a Recognize event. Without speech nothing is sent (after
     * ExpectSpeech, ExpectSpeechTimedOut is).
     */
    private Runnable sendRecognize(AudioSource audio, String dialogRequestId, boolean expectingSpeech,
                                   AtomicBoolean timedOut) throws IOException, JSONException {
        // Blocks until the first bytes arrive or the audio ends, so a recognition without speech
        // never opens an HTTP call.
        final byte[] firstAudio = awaitFirstAudio(audio);
        if (firstAudio == null) {
            // ExpectSpeechTimedOut is sent only after ExpectSpeech and only on a real timeout;
            // audio that ended otherwise, such as on cancel, sends nothing.
            if (expectingSpeech && timedOut.get()) {
                sendEvent(new ExpectSpeechTimedOutEvent.Builder().build());
            }
            return NOTHING;
        }
        // Uses the close-talk profile, declares the 16 kHz PCM format and carries this
        // recognition's dialog request id.
        final SuperbowlEvent event = new RecognizeSpeechEvent.Builder()
                .profile(RecognizeSpeechEvent.PROFILE_CLOSE_TALK)
                .audioSource(audio)
                .audioFormat(SuperbowlEvent.AUDIO_FORMAT_PCM16_16KHZ_MONO)
                .dialogRequestId(dialogRequestId)
                .build();
        // Location context is added only for Recognize. post() blocks while the audio streams and
        // until the whole answer is read; the call is flagged as Recognize so it can be cancelled.
        final Answer answer = post(event, collectContext(true), new AudioBody(firstAudio, audio), true);
        // The directives are queued only when the returned runnable runs, not inside
        // sendRecognize.
        return () -> handleAnswer(answer);
    }

    /**
     * @return the first bytes of audio, or null when the audio ended without any
     */
    @Nullable
    private static byte[] awaitFirstAudio(AudioSource audio) throws IOException {
        // Read results: -1 means the audio ended, so null is returned; 0 means nothing yet, so
        // sleep 10 ms and retry; more than 0 returns just those bytes, e.g. a 1200-byte read gives
        // a 1200-byte array.
        final byte[] buffer = new byte[AUDIO_CHUNK_BYTES];
        while (true) {
            final int read = audio.read(buffer, 0, buffer.length);
            if (read < 0) {
                return null;
            }
            if (read > 0) {
                return Arrays.copyOf(buffer, read);
            }
            pause();
        }
    }

    /**
     * The interrupt flag is restored and the interruption is rethrown as InterruptedIOException,
     * so it leaves through the callers' IOException paths.
     */
    private static void pause() throws InterruptedIOException {
        try {
            Thread.sleep(AUDIO_POLL_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for audio");
        }
    }

    /**
     * Every event carries the speech synthesizer and audio player state. Location is added only
     * when asked for (Recognize) and only when the resolver returns one.
     */
    private List<com.amazon.alexa.voice.core.processor.superbowl.Context> collectContext(
            boolean withLocation) {
        final List<com.amazon.alexa.voice.core.processor.superbowl.Context> context = new ArrayList<>();
        context.add(mSpeechSynthesizer.getContext());
        context.add(mAudioPlayer.getContext());
        if (withLocation) {
            final GeolocationContext location = mLocationContextResolver.resolve();
            if (location != null) {
                context.add(location);
            }
        }
        return context;
    }

    /**
     * The setting is read on every post, so a change to it takes effect on the next event, unless
     * SetEndpoint has set an override.
     */
    private String getEndpoint() {
        final String override = mEndpointOverride;
        if (override != null) {
            return override;
        }
        // The setting's value is a key into Constants.ENDPOINT_MAP, and STAGE_PROD_NA is the key
        // used when the setting is unset.
        return Constants.ENDPOINT_MAP.get(mPreferenceHelper
                .getDefaultSharedPreferences(mContext)
                .getString(Constants.AVS_ENDPOINT_PREF, Constants.STAGE_PROD_NA));
    }

    /**
     * Sends one event and reads the answer.
     */
    private Answer post(SuperbowlEvent event,
                        List<com.amazon.alexa.voice.core.processor.superbowl.Context> context,
                        @Nullable RequestBody audio, boolean isRecognize)
            throws IOException, JSONException {
        // A form-data body: the "metadata" part first, then the optional "audio" part.
        final MultipartBody.Builder body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("metadata", null,
                        RequestBody.create(JSON_TYPE, event.toJson(context).toString()));
        if (audio != null) {
            body.addFormDataPart("audio", null, audio);
        }
        final Request.Builder request = new Request.Builder()
                .url(getEndpoint() + EVENTS_PATH)
                .post(body.build());
        // When signed out (null token), the request is sent with no Authorization header.
        final String accessToken = mAccessTokenProvider.getAccessToken();
        if (accessToken != null) {
            request.header("Authorization", "Bearer " + accessToken);
        }
        // Stored before execute() blocks, so cancelSpeechRecognition can reach the call while the
        // audio is still streaming.
        final Call call = mHttpClient.newCall(request.build());
        if (isRecognize) {
            mRecognizeCall = call;
        }
        // The response is closed by try-with-resources. 204 is tested first: it counts as
        // successful but has no body.
        try (Response response = call.execute()) {
            if (response.code() == 204) {
                return Answer.EMPTY;
            }
            // Any other non-2xx code becomes an IOException naming the code and the event, e.g.
            // 403 for SpeechRecognizer.Recognize.
            if (!response.isSuccessful()) {
                throw new IOException("The voice service answered " + response.code()
                        + " to " + event.getNamespace() + "." + event.getName());
            }
            final ResponseBody responseBody = response.body();
            // Without a body or a multipart boundary in Content-Type, the answer is treated as
            // having no directives.
            final String boundary = MultipartParser.boundaryOf(response.header("Content-Type"));
            if (responseBody == null || boundary == null) {
                return Answer.EMPTY;
            }
            // The whole body is read into memory before parsing, so attachments can be read again
            // later.
            return Answer.parse(MultipartParser.parse(responseBody.bytes(), boundary));
        } finally {
            // Cleared on every exit, including failure and cancellation, so a later cancel never
            // reaches a finished call.
            if (isRecognize) {
                mRecognizeCall = null;
            }
        }
    }

    /**
     * Queues the answer's directives, in order, on the directive thread.
     */
    private void handleAnswer(final Answer answer) {
        // One task per directive, queued in answer order. Each task uses the answer itself as the
        // content provider, so cid: attachments resolve against this answer.
        for (final JSONObject directive : answer.mDirectives) {
            mDirectiveExecutor.execute(() -> handleDirective(directive, answer));
        }
    }

    /**
     * The raw JSON is kept first, so every exception event below can carry the directive as it was
     * received.
     */
    private void handleDirective(JSONObject directiveJson, ContentProvider contentProvider) {
        final String unparsedDirective = directiveJson.toString();
        final DirectiveBaseFactory<?> factory;
        try {
            // A missing header, namespace or name is reported as UNEXPECTED_INFORMATION_RECEIVED
            // with the parser's message.
            final JSONObject header = directiveJson.getJSONObject("header");
            factory = mFactories.get(header.getString("namespace") + "." + header.getString("name"));
        } catch (JSONException e) {
            sendException(unparsedDirective,
                    ExceptionEncounteredEvent.Error.Type.UNEXPECTED_INFORMATION_RECEIVED, e.getMessage());
            return;
        }
        // A well-formed directive with no registered factory is reported as UNSUPPORTED_OPERATION.
        if (factory == null) {
            sendException(unparsedDirective, ExceptionEncounteredEvent.Error.Type.UNSUPPORTED_OPERATION,
                    "Unsupported directive");
            return;
        }
        final SuperbowlDirective directive;
        try {
            // Malformed payloads, whether a JSONException or a runtime error from the factory, are
            // reported as UNEXPECTED_INFORMATION_RECEIVED.
            directive = factory.create(directiveJson, contentProvider);
        } catch (JSONException | RuntimeException e) {
            sendException(unparsedDirective,
                    ExceptionEncounteredEvent.Error.Type.UNEXPECTED_INFORMATION_RECEIVED, e.getMessage());
            return;
        }
        Log.d(TAG, "Directive " + directive);
        final DirectiveConsumable consumable = new DirectiveConsumable(directive, unparsedDirective);
        try {
            // A responder that throws has the directive rejected, which sends an exception event
            // unless the directive was already accepted or rejected.
            mResponder.respond(consumable);
        } catch (RuntimeException e) {
            Log.e(TAG, "Handling " + directive + " failed", e);
            consumable.reject(e);
        }
    }

    /**
     * Goes through sendEvent, so it is dropped while stopped and posted on the event executor. A
     * null message becomes an empty string for the Error.
     */
    private void sendException(String unparsedDirective, ExceptionEncounteredEvent.Error.Type type,
                               @Nullable String message) {
        Log.w(TAG, "ExceptionEncountered " + type + ": " + message + " for " + unparsedDirective);
        sendEvent(new ExceptionEncounteredEvent.Builder()
                .unparsedDirective(unparsedDirective)
                .error(new ExceptionEncounteredEvent.Error(type, message == null ? "" : message))
                .build());
    }

    /**
     * A single thread gives FIFO order. Daemon threads do not keep the process alive, and the name
     * format has no counter, so the thread takes the name as given.
     */
    private static ExecutorService newExecutor(String name) {
        return Executors.newSingleThreadExecutor(
                new ThreadFactoryBuilder().setNameFormat(name).setDaemon(true).build());
    }

    /**
     * One directive being handled. A rejection is reported to the service.
     */
    private final class DirectiveConsumable implements Consumable<Directive> {
        private final Directive mDirective;
        private final String mUnparsedDirective;
        /**
         * Guarded by this object's monitor; whichever of accept() and reject() comes first settles
         * the directive.
         */
        private boolean mDone;

        DirectiveConsumable(Directive directive, String unparsedDirective) {
            mDirective = directive;
            mUnparsedDirective = unparsedDirective;
        }

        @Override
        public Directive get() {
            return mDirective;
        }

        @Override
        public synchronized void accept() {
            mDone = true;
        }

        @Override
        public void reject(Throwable throwable) {
            // Check and set happen under the lock, and the event is sent after it is released.
            // Accept-then-reject sends nothing, and a second reject is ignored.
            synchronized (this) {
                if (mDone) {
                    return;
                }
                mDone = true;
            }
            // IllegalArgumentException is reported as UNSUPPORTED_OPERATION; any other throwable
            // as INTERNAL_ERROR.
            sendException(mUnparsedDirective, throwable instanceof IllegalArgumentException
                            ? ExceptionEncounteredEvent.Error.Type.UNSUPPORTED_OPERATION
                            : ExceptionEncounteredEvent.Error.Type.INTERNAL_ERROR,
                    throwable.getMessage());
        }
    }

    /**
     * The directives of one answer and its attachments.
     */
    private static final class Answer implements ContentProvider {
        /**
         * Shared by 204 answers and answers without a body or boundary: no directives, no
         * attachments.
         */
        static final Answer EMPTY = new Answer(ImmutableList.of(), ImmutableMap.of());

        private final List<JSONObject> mDirectives;
        /**
         * Attachment bytes keyed by the Content-ID as the parser gives it.
         */
        private final Map<String, byte[]> mAttachments;

        Answer(List<JSONObject> directives, Map<String, byte[]> attachments) {
            mDirectives = directives;
            mAttachments = attachments;
        }

        /**
         * JSON parts become directives, unwrapped from "directive" when that key exists. Other
         * parts with a Content-ID become attachments; parts with neither are dropped. One invalid
         * JSON part throws and loses the whole answer.
         */
        static Answer parse(List<MultipartParser.Part> parts) throws JSONException {
            final List<JSONObject> directives = new ArrayList<>();
            final Map<String, byte[]> attachments = new HashMap<>();
            for (MultipartParser.Part part : parts) {
                final String contentType = part.header("Content-Type");
                if (contentType != null && contentType.trim().startsWith("application/json")) {
                    final JSONObject json = new JSONObject(new String(part.body(), StandardCharsets.UTF_8));
                    directives.add(json.has("directive") ? json.getJSONObject("directive") : json);
                } else if (part.contentId() != null) {
                    attachments.put(part.contentId(), part.body());
                }
            }
            return new Answer(directives, attachments);
        }

        /**
         * @return the attachment as audio, read from its start on every call; null when missing
         */
        @Override
        public Content get(String contentId) {
            // A missing id gives null. Each Content makes a new source over the same array, so
            // every reader starts at byte 0 and no bytes are copied.
            final byte[] data = mAttachments.get(contentId);
            if (data == null) {
                return null;
            }
            return () -> new ByteArrayAudioSource(data);
        }
    }

    /**
     * Audio held in memory.
     */
    private static final class ByteArrayAudioSource implements AudioSource {
        private final byte[] mData;
        /**
         * Next byte to read; it only grows, so a source can be read through once.
         */
        private int mPosition;

        ByteArrayAudioSource(byte[] data) {
            mData = data;
        }

        @Override
        public synchronized int read(byte[] buffer, int offset, int length) {
            // Past the end, -1 tells readers the audio is finished.
            if (mPosition >= mData.length) {
                return -1;
            }
            // With 5000 bytes and a 3200-byte buffer, reads return 3200, then 1800, then -1.
            final int count = Math.min(length, mData.length - mPosition);
            System.arraycopy(mData, mPosition, buffer, offset, count);
            mPosition += count;
            return count;
        }

        /**
         * Nothing to release; the array stays reachable through the answer.
         */
        @Override
        public void close() {
        }
    }

    /**
     * The Recognize audio: the first bytes, then the rest as it is spoken, until the audio ends.
     */
    private static final class AudioBody extends RequestBody {
        /**
         * Already read from the source by awaitFirstAudio, so it must be written before the rest.
         */
        private final byte[] mFirstAudio;
        private final AudioSource mAudio;

        AudioBody(byte[] firstAudio, AudioSource audio) {
            mFirstAudio = firstAudio;
            mAudio = audio;
        }

        @Override
        public MediaType contentType() {
            return AUDIO_TYPE;
        }

        /**
         * -1 means the length is unknown, so OkHttp sends no Content-Length and the audio can
         * stream while it is spoken.
         */
        @Override
        public long contentLength() {
            return -1;
        }

        /**
         * One-shot because writing uses up the live audio source; OkHttp then does not try to
         * write the body a second time.
         */
        @Override
        public boolean isOneShot() {
            return true;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // Flushed at once, so the service gets the start of speech without waiting for the
            // next chunk.
            sink.write(mFirstAudio);
            sink.flush();
            final byte[] buffer = new byte[AUDIO_CHUNK_BYTES];
            while (true) {
                // Same read rules as awaitFirstAudio: -1 ends the part, 0 waits 10 ms and reads
                // again.
                final int read = mAudio.read(buffer, 0, buffer.length);
                if (read < 0) {
                    return;
                }
                if (read == 0) {
                    pause();
                    continue;
                }
                // Each chunk is flushed as it is written, keeping the upload close behind the
                // speaker.
                sink.write(buffer, 0, read);
                sink.flush();
            }
        }
    }
}
