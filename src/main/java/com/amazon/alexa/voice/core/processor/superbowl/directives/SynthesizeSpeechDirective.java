/*
 * Models a speech directive parsed from a JSON directive plus a separately delivered audio
 * attachment. The nested Factory reads the payload, turns its url into a content id, fetches the
 * matching Content from the ContentProvider, and passes everything to the Builder. The Builder's
 * build() refuses a missing token or audio content. The resulting object is immutable, and its
 * equality covers the base directive state together with all four fields.
 */
package com.amazon.alexa.voice.core.processor.superbowl.directives;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.alexa.voice.core.internal.util.Preconditions;
import com.amazon.alexa.voice.core.processor.superbowl.Content;
import com.amazon.alexa.voice.core.processor.superbowl.ContentProvider;
import com.amazon.alexa.voice.core.processor.superbowl.SuperbowlDirective;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code Speak} directive of the SpeechSynthesizer interface. It carries the attached audio content
 * to play, an opaque token and optionally a caption and the SSML of the speech.
 */
@SuppressWarnings("WeakerAccess")
public final class SynthesizeSpeechDirective extends SuperbowlDirective {
    /**
     * These constants are the namespace and name that the Builder hands to the base builder, so
     * every instance built here carries exactly this pair.
     */
    public static final String NAMESPACE = "SpeechSynthesizer";
    public static final String NAME = "Speak";

    @NonNull
    private final String token;

    @NonNull
    private final Content audioContent;

    @Nullable
    private final String caption;

    @Nullable
    private final String ssml;

    /**
     * Turns raw directive JSON into an instance, so the ContentProvider must already hold the
     * attachment that the url points at.
     */
    public static final class Factory extends DirectiveBaseFactory<SynthesizeSpeechDirective> {
        @NonNull
        @Override
        public SynthesizeSpeechDirective create(@NonNull JSONObject json, @NonNull ContentProvider contentProvider) throws JSONException {
            // getJSONObject throws JSONException if "payload" is absent or is not an object, so a
            // malformed directive fails before any content lookup.
            final JSONObject payload = json.getJSONObject("payload");
            final ContentUrl contentUrl = new ContentUrl(payload.getString("url"));
            // A url that is not an attached-content reference is reported with
            // IllegalArgumentException rather than JSONException, so callers must handle both
            // exception types.
            if (!contentUrl.isAttachedContent()) {
                throw new IllegalArgumentException("Unsupported scheme or invalid url " + contentUrl.getUrl());
            }

            // A null result means the attachment with that id was never supplied; the code rejects
            // it here instead of building a directive with no audio.
            final Content content = contentProvider.get(contentUrl.getContentId());
            if (content == null) {
                throw new IllegalArgumentException("No content attached " + contentUrl.getContentId());
            }

            // getString throws if "token" is missing, while optString with a null fallback leaves
            // caption and ssml null when they are absent. The message and dialog request ids come
            // from the top-level json, not from the payload.
            return new Builder().audioContent(content)
                    .token(payload.getString("token"))
                    .caption(payload.optString("caption", null))
                    .ssml(payload.optString("ssml", null))
                    .messageId(getMessageId(json))
                    .dialogRequestId(getDialogRequestId(json))
                    .build();
        }
    }

    /**
     * The fields are package-private and start null; the directive's constructor reads them
     * directly, and build() checks only the two required ones.
     */
    public static final class Builder extends SuperbowlDirective.Builder<SynthesizeSpeechDirective> {
        @Nullable
        String token;

        @Nullable
        Content audioContent;

        @Nullable
        String caption;

        @Nullable
        String ssml;

        public Builder() {
            super(NAMESPACE, NAME);
        }

        @NonNull
        public Builder token(@NonNull String token) {
            this.token = token;
            return this;
        }

        @NonNull
        public Builder audioContent(@NonNull Content audioContent) {
            this.audioContent = audioContent;
            return this;
        }

        @NonNull
        public Builder caption(@Nullable String caption) {
            this.caption = caption;
            return this;
        }

        @NonNull
        public Builder ssml(@Nullable String ssml) {
            this.ssml = ssml;
            return this;
        }

        @NonNull
        @Override
        public SynthesizeSpeechDirective build() {
            // This check and the next one are what make the @NonNull getters hold; caption and
            // ssml may stay null.
            Preconditions.notNull(token, "token == null");
            Preconditions.notNull(audioContent, "audioContent == null");
            return new SynthesizeSpeechDirective(this);
        }
    }

    /**
     * Copies the builder fields without validating them, so code in this package that calls it
     * directly instead of build() could store a null token or content.
     */
    SynthesizeSpeechDirective(@NonNull Builder builder) {
        super(builder);

        token = builder.token;
        audioContent = builder.audioContent;
        caption = builder.caption;
        ssml = builder.ssml;
    }

    @NonNull
    public String getToken() {
        return token;
    }

    @NonNull
    public Content getContent() {
        return audioContent;
    }

    @Nullable
    public String getCaption() {
        return caption;
    }

    @Nullable
    public String getSsml() {
        return ssml;
    }

    /**
     * Compares the base directive state first, then the token, the two nullable strings with
     * null-safe checks, and finally the content.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        final SynthesizeSpeechDirective that = (SynthesizeSpeechDirective) o;

        if (!token.equals(that.token))
            return false;
        if (caption != null ? !caption.equals(that.caption) : that.caption != null)
            return false;
        if (ssml != null ? !ssml.equals(that.ssml) : that.ssml != null)
            return false;
        return audioContent.equals(that.audioContent);
    }

    @Override
    public int hashCode() {
        // Folds the same fields that equals uses with multiplier 31, counting a null caption or
        // ssml as 0, so equal directives hash equally.
        int result = super.hashCode();
        result = 31 * result + token.hashCode();
        result = 31 * result + audioContent.hashCode();
        result = 31 * result + (caption != null ? caption.hashCode() : 0);
        result = 31 * result + (ssml != null ? ssml.hashCode() : 0);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the ids, token, caption and ssml, and relies on the Content's own toString for
        // the audio.
        return "SynthesizeSpeech{" +
                "messageId='" + getMessageId() + '\'' +
                ", dialogRequestId='" + getDialogRequestId() + '\'' +
                ", token='" + token + '\'' +
                ", caption='" + caption + '\'' +
                ", ssml='" + ssml + '\'' +
                ", audioContent=" + audioContent +
                '}';
    }
}
