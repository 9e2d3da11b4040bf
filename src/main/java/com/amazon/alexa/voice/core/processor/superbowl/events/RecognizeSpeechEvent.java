package com.amazon.alexa.voice.core.processor.superbowl.events;

import com.amazon.alexa.voice.core.internal.util.Preconditions;
import com.amazon.alexa.voice.core.processor.superbowl.SuperbowlEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event to initiate speech recognition.
 */
public final class RecognizeSpeechEvent extends SuperbowlEvent {

    /**
     * Near-field profile.
     */
    public static final String PROFILE_NEAR_FIELD = "NEAR_FIELD";

    /**
     * Far-field profile.
     */
    public static final String PROFILE_FAR_FIELD = "FAR_FIELD";

    /**
     * Close-talk profile.
     */
    public static final String PROFILE_CLOSE_TALK = "CLOSE_TALK";

    private final String profile;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match rather than instanceof, so only another RecognizeSpeechEvent can be
        // equal.
        if (o == null || RecognizeSpeechEvent.class != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        RecognizeSpeechEvent that = (RecognizeSpeechEvent) o;

        // No null guard is needed because build() always supplies a profile.
        return profile.equals(that.profile);
    }

    @Override
    protected JSONObject getPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("profile", profile);
        // The payload uses sanitizeAudioFormat(), not the getAudioFormat() value that toString()
        // prints.
        payload.put("format", sanitizeAudioFormat());
        return payload;
    }

    /**
     * Returns a profile for this speech recognition event.
     *
     * @return Profile as String.
     */
    public String getProfile() {
        return profile;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the profile into the inherited hash with the usual 31 multiplier, matching the
        // fields compared in equals.
        result = 31 * result + profile.hashCode();
        return result;
    }

    /**
     * Returns a string representation of this event.
     *
     * @return String representation of this event.
     */
    @Override
    public String toString() {
        return "RecognizeSpeech{"
                + "namespace='" + getNamespace() + '\''
                + ", name='" + getName() + '\''
                + ", messageId='" + getMessageId() + '\''
                + ", dialogRequestId='" + getDialogRequestId() + '\''
                + ", audioFormat=" + getAudioFormat()
                + ", audioSource=" + getAudioSource()
                + ", profile='" + profile + '\''
                + '}';
    }

    private RecognizeSpeechEvent(RecognizeSpeechEvent.Builder builder) {
        super(builder);
        this.profile = builder.profile;
    }

    /**
     * Builder for the RecognizeSpeechEvent class.
     *
     * @see RecognizeSpeechEvent
     */
    public static final class Builder extends SuperbowlEvent.Builder<RecognizeSpeechEvent> {
        /**
         * Package-private and mutable; build() writes the default into it, so building also
         * changes the builder.
         */
        String profile;

        /**
         * Default constructor for a builder.
         */
        public Builder() {
            super("SpeechRecognizer", "Recognize");
        }

        /**
         * Sets the profile for the speech.
         *
         * @param profile Profile for which the speech needs to be recognized.
         *
         * @return This object set to the profile set in the input.
         */
        public RecognizeSpeechEvent.Builder profile(String profile) {
            this.profile = profile;
            return this;
        }

        @Override
        public RecognizeSpeechEvent build() {
            // Audio source and format are checked before the profile default is applied, so a
            // builder missing either never reaches that step.
            Preconditions.notNull(audioSource, "audioSource == null");
            Preconditions.notNull(audioFormat, "audioFormat == null");

            // A missing profile falls back to close-talk, so a built event never holds a null
            // profile.
            if (profile == null) {
                profile = PROFILE_CLOSE_TALK;
            }

            return new RecognizeSpeechEvent(this);
        }
    }
}
