/*
 * Part of the stand-in for the cloud voice service (see VoiceServiceStandIn): the directives a run
 * can queue for the stand-in to send, written in the service's wire format.
 */
package standin.voice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A directive the stand-in sends: {@code {"directive": {"header": {"namespace", "name", "messageId",
 * "dialogRequestId"?}, "payload": {...}}}}, with its attachments. The stand-in fills in the dialog
 * request id of the event it answers when the directive has none.
 */
public final class StandInDirective {
    private final String mNamespace;
    private final String mName;
    private final JsonObject mPayload;
    private final Map<String, Multipart.Attachment> mAttachments;
    private final String mDialogRequestId;

    /**
     * @param namespace   the directive's namespace
     * @param name        the directive's name
     * @param payload     its payload
     * @param attachments binary content by content id, referred to as {@code cid:<id>}
     */
    public StandInDirective(String namespace, String name, JsonObject payload,
                            Map<String, Multipart.Attachment> attachments) {
        this(namespace, name, payload, attachments, null);
    }

    private StandInDirective(String namespace, String name, JsonObject payload,
                             Map<String, Multipart.Attachment> attachments, String dialogRequestId) {
        mNamespace = namespace;
        mName = name;
        mPayload = payload;
        mAttachments = Collections.unmodifiableMap(new LinkedHashMap<>(attachments));
        mDialogRequestId = dialogRequestId;
    }

    /** @return the namespace */
    public String getNamespace() {
        return mNamespace;
    }

    /** @return the name */
    public String getName() {
        return mName;
    }

    /** @return the dialog request id set, or null */
    public String getDialogRequestId() {
        return mDialogRequestId;
    }

    /** @return the attachments by content id */
    public Map<String, Multipart.Attachment> getAttachments() {
        return mAttachments;
    }

    /**
     * @param defaultDialogRequestId used when none was set
     * @return the directive's JSON text with a new message id
     */
    String toJson(String defaultDialogRequestId) {
        final JsonObject header = new JsonObject();
        header.addProperty("namespace", mNamespace);
        header.addProperty("name", mName);
        header.addProperty("messageId", UUID.randomUUID().toString());
        final String dialogRequestId = mDialogRequestId != null ? mDialogRequestId : defaultDialogRequestId;
        if (dialogRequestId != null) {
            header.addProperty("dialogRequestId", dialogRequestId);
        }
        final JsonObject directive = new JsonObject();
        directive.add("header", header);
        directive.add("payload", mPayload);
        final JsonObject json = new JsonObject();
        json.add("directive", directive);
        return json.toString();
    }

    @Override
    public String toString() {
        return mNamespace + "." + mName + " " + mPayload;
    }

    // ---- The directives runs queue ----

    /**
     * SpeechSynthesizer.Speak with its audio attached.
     *
     * @param token       the speech's token
     * @param contentType the audio's MIME type
     * @param audio       the audio
     * @return the directive
     */
    public static StandInDirective speak(String token, String contentType, byte[] audio) {
        final String contentId = "speak-" + token;
        final JsonObject payload = new JsonObject();
        payload.addProperty("url", "cid:" + contentId);
        payload.addProperty("token", token);
        payload.addProperty("format", contentType.toUpperCase(java.util.Locale.US).replaceAll("[^A-Z0-9]+", "_"));
        return new StandInDirective("SpeechSynthesizer", "Speak", payload,
                Collections.singletonMap(contentId, new Multipart.Attachment(contentType, audio)));
    }

    /**
     * AudioPlayer.Play of a stream the app fetches from {@code url}.
     *
     * @param playBehavior REPLACE_ALL, ENQUEUE or REPLACE_ENQUEUED
     * @param audioItemId  the item's id
     * @param token        the stream's token
     * @param url          the stream's URL
     * @return the directive
     */
    public static StandInDirective play(String playBehavior, String audioItemId, String token, String url) {
        return new StandInDirective("AudioPlayer", "Play", playPayload(playBehavior, audioItemId, token, url),
                Collections.<String, Multipart.Attachment>emptyMap());
    }

    private static JsonObject playPayload(String playBehavior, String audioItemId, String token, String url) {
        final JsonObject stream = new JsonObject();
        stream.addProperty("url", url);
        stream.addProperty("token", token);
        stream.addProperty("offsetInMilliseconds", 0);
        final JsonObject audioItem = new JsonObject();
        audioItem.addProperty("audioItemId", audioItemId);
        audioItem.add("stream", stream);
        final JsonObject payload = new JsonObject();
        payload.addProperty("playBehavior", playBehavior);
        payload.add("audioItem", audioItem);
        return payload;
    }

    /**
     * TemplateRuntime.RenderPlayerInfo with play/pause, previous and next enabled.
     *
     * @param audioItemId     the item shown
     * @param title           the title
     * @param artist          the first subtext (artist)
     * @param album           the second subtext (album)
     * @param artUrl          the cover art (size "medium"), or null
     * @param providerName    the music provider
     * @param providerLogoUrl the provider's logo
     * @param mediaLengthMs   the item's length
     * @return the directive
     */
    public static StandInDirective renderPlayerInfo(String audioItemId, String title, String artist, String album,
                                                    String artUrl, String providerName, String providerLogoUrl,
                                                    long mediaLengthMs) {
        final JsonObject logo = new JsonObject();
        logo.add("sources", sources(providerLogoUrl, "small"));
        final JsonObject provider = new JsonObject();
        provider.addProperty("name", providerName);
        provider.add("logo", logo);
        final JsonObject content = new JsonObject();
        content.add("provider", provider);
        content.addProperty("mediaLengthInMilliseconds", mediaLengthMs);
        content.addProperty("title", title);
        content.addProperty("titleSubtext1", artist);
        content.addProperty("titleSubtext2", album);
        if (artUrl != null) {
            final JsonObject art = new JsonObject();
            art.add("sources", sources(artUrl, "medium"));
            content.add("art", art);
        }
        final JsonArray controls = new JsonArray();
        for (String name : new String[] {"PLAY_PAUSE", "PREVIOUS", "NEXT"}) {
            final JsonObject control = new JsonObject();
            control.addProperty("type", "BUTTON");
            control.addProperty("name", name);
            control.addProperty("enabled", true);
            control.addProperty("selected", false);
            controls.add(control);
        }
        final JsonObject payload = new JsonObject();
        payload.addProperty("audioItemId", audioItemId);
        payload.add("content", content);
        payload.add("controls", controls);
        return new StandInDirective("TemplateRuntime", "RenderPlayerInfo", payload,
                Collections.<String, Multipart.Attachment>emptyMap());
    }

    private static JsonArray sources(String url, String size) {
        final JsonObject source = new JsonObject();
        source.addProperty("url", url);
        source.addProperty("size", size);
        final JsonArray sources = new JsonArray();
        sources.add(source);
        return sources;
    }

    /**
     * PhoneCallController.Dial.
     *
     * @param callId      the call's id
     * @param phoneNumber the number to call
     * @return the directive
     */
    public static StandInDirective dial(String callId, String phoneNumber) {
        final JsonObject defaultAddress = new JsonObject();
        defaultAddress.addProperty("protocol", "PSTN");
        defaultAddress.addProperty("value", phoneNumber);
        final JsonObject callee = new JsonObject();
        callee.add("defaultAddress", defaultAddress);
        final JsonObject payload = new JsonObject();
        payload.addProperty("callId", callId);
        payload.add("callee", callee);
        return plain("PhoneCallController", "Dial", payload);
    }

    /**
     * SpeechRecognizer.ExpectSpeech: the app opens the microphone again.
     *
     * @param timeoutMs how long the app waits for speech
     * @return the directive
     */
    public static StandInDirective expectSpeech(long timeoutMs) {
        final JsonObject payload = new JsonObject();
        payload.addProperty("timeoutInMilliseconds", timeoutMs);
        return plain("SpeechRecognizer", "ExpectSpeech", payload);
    }

    /** @return SpeechRecognizer.StopCapture: the app stops recording */
    public static StandInDirective stopCapture() {
        return plain("SpeechRecognizer", "StopCapture", new JsonObject());
    }

    /**
     * AudioPlayer.ClearQueue.
     *
     * @param clearBehavior CLEAR_ENQUEUED or CLEAR_ALL
     * @return the directive
     */
    public static StandInDirective clearQueue(String clearBehavior) {
        final JsonObject payload = new JsonObject();
        payload.addProperty("clearBehavior", clearBehavior);
        return plain("AudioPlayer", "ClearQueue", payload);
    }

    /**
     * System.SetEndpoint: the app sends its next requests to {@code endpoint}.
     *
     * @param endpoint the new base URL
     * @return the directive
     */
    public static StandInDirective setEndpoint(String endpoint) {
        final JsonObject payload = new JsonObject();
        payload.addProperty("endpoint", endpoint);
        return plain("System", "SetEndpoint", payload);
    }

    /**
     * Any directive without attachments, e.g. one the app doesn't handle.
     *
     * @param namespace the namespace
     * @param name      the name
     * @param payload   the payload
     * @return the directive
     */
    public static StandInDirective plain(String namespace, String name, JsonObject payload) {
        return new StandInDirective(namespace, name, payload, Collections.<String, Multipart.Attachment>emptyMap());
    }
}
