package com.amazon.alexa.voice.core.processor.superbowl;

import com.amazon.alexa.voice.core.AudioSource;
import com.amazon.alexa.voice.core.internal.util.Preconditions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.UUID;

/**
 * An event sent by the device to the voice service. {@link #toJson(Iterable)} gives the request's
 * JSON part: {@code {"context": [...], "event": {"header": {"namespace", "name", "messageId",
 * "dialogRequestId"?}, "payload": {...}}}}. An event with an audio source (Recognize) sends that
 * audio as a second part of the same request, in the format of {@link #getAudioFormat()}.
 */
public abstract class SuperbowlEvent {
    /** 16-bit little-endian PCM, 16 kHz, one channel, as a MIME type. */
    public static final String AUDIO_FORMAT_PCM16_16KHZ_MONO = "audio/L16; rate=16000; channels=1";

    private final String mNamespace;
    private final String mName;
    private final String mMessageId;
    private final String mDialogRequestId;
    private final AudioSource mAudioSource;
    private final String mAudioFormat;

    /**
     * @param builder gives the header fields and the audio
     */
    protected SuperbowlEvent(Builder<?> builder) {
        mNamespace = builder.mNamespace;
        mName = builder.mName;
        mMessageId = builder.mMessageId;
        mDialogRequestId = builder.mDialogRequestId;
        mAudioSource = builder.audioSource;
        mAudioFormat = builder.audioFormat;
    }

    /**
     * @return the payload; empty unless the event overrides it
     * @throws JSONException if a value can't be written as JSON
     */
    protected JSONObject getPayload() throws JSONException {
        return new JSONObject();
    }

    /**
     * @return the audio format as the payload names it: the MIME type upper-cased with every run of
     * other characters turned into one underscore, e.g. {@code audio/L16; rate=16000; channels=1}
     * gives {@code AUDIO_L16_RATE_16000_CHANNELS_1}; null without a format
     */
    protected String sanitizeAudioFormat() {
        if (mAudioFormat == null) {
            return null;
        }
        return mAudioFormat.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]+", "_").replaceAll("^_+|_+$", "");
    }

    /**
     * @return the namespace, e.g. {@code SpeechRecognizer}
     */
    public String getNamespace() {
        return mNamespace;
    }

    /**
     * @return the name, e.g. {@code Recognize}
     */
    public String getName() {
        return mName;
    }

    /**
     * @return the id of this message
     */
    public String getMessageId() {
        return mMessageId;
    }

    /**
     * @return the id of the dialog this event starts or belongs to, or null
     */
    public String getDialogRequestId() {
        return mDialogRequestId;
    }

    /**
     * @return the audio sent with the event, or null
     */
    public AudioSource getAudioSource() {
        return mAudioSource;
    }

    /**
     * @return the MIME type of the audio, or null
     */
    public String getAudioFormat() {
        return mAudioFormat;
    }

    /**
     * @param context the device context to send with the event
     * @return the JSON part of the request that sends this event
     * @throws JSONException if a payload can't be written as JSON
     */
    public JSONObject toJson(Iterable<? extends Context> context) throws JSONException {
        final JSONArray contextArray = new JSONArray();
        for (Context item : context) {
            contextArray.put(item.toJson());
        }
        final JSONObject header = new JSONObject();
        header.put("namespace", mNamespace);
        header.put("name", mName);
        header.put("messageId", mMessageId);
        header.put("dialogRequestId", mDialogRequestId);
        final JSONObject event = new JSONObject();
        event.put("header", header);
        event.put("payload", getPayload());
        final JSONObject json = new JSONObject();
        json.put("context", contextArray);
        json.put("event", event);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SuperbowlEvent)) return false;
        final SuperbowlEvent that = (SuperbowlEvent) o;
        return mNamespace.equals(that.mNamespace)
                && mName.equals(that.mName)
                && (mMessageId != null ? mMessageId.equals(that.mMessageId) : that.mMessageId == null)
                && (mDialogRequestId != null
                        ? mDialogRequestId.equals(that.mDialogRequestId) : that.mDialogRequestId == null);
    }

    @Override
    public int hashCode() {
        int result = mNamespace.hashCode();
        result = 31 * result + mName.hashCode();
        result = 31 * result + (mMessageId != null ? mMessageId.hashCode() : 0);
        result = 31 * result + (mDialogRequestId != null ? mDialogRequestId.hashCode() : 0);
        return result;
    }

    /**
     * Builds an event. The message id is a new random UUID unless set.
     *
     * @param <T> the kind of event built
     */
    public abstract static class Builder<T extends SuperbowlEvent> {
        private final String mNamespace;
        private final String mName;
        private String mMessageId = UUID.randomUUID().toString();
        private String mDialogRequestId;

        /** The audio sent with the event, or null. */
        protected AudioSource audioSource;

        /** The MIME type of {@link #audioSource}, e.g. {@link SuperbowlEvent#AUDIO_FORMAT_PCM16_16KHZ_MONO}. */
        protected String audioFormat;

        /**
         * @param namespace the event's namespace
         * @param name      the event's name
         */
        protected Builder(String namespace, String name) {
            mNamespace = Preconditions.notNull(namespace, "namespace == null");
            mName = Preconditions.notNull(name, "name == null");
        }

        /**
         * @param dialogRequestId the id of the dialog, or null for none
         * @return this builder
         */
        public Builder<T> dialogRequestId(String dialogRequestId) {
            mDialogRequestId = dialogRequestId;
            return this;
        }

        /**
         * @param audioSource the audio to send with the event
         * @return this builder
         */
        public Builder<T> audioSource(AudioSource audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        /**
         * @param audioFormat the MIME type of the audio, e.g. {@link SuperbowlEvent#AUDIO_FORMAT_PCM16_16KHZ_MONO}
         * @return this builder
         */
        public Builder<T> audioFormat(String audioFormat) {
            this.audioFormat = audioFormat;
            return this;
        }

        /**
         * @return the event
         */
        public abstract T build();
    }
}
