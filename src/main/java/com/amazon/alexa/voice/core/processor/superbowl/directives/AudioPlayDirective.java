package com.amazon.alexa.voice.core.processor.superbowl.directives;

import com.amazon.alexa.voice.core.AudioSource;
import com.amazon.alexa.voice.core.processor.superbowl.Content;
import com.amazon.alexa.voice.core.processor.superbowl.ContentProvider;
import com.amazon.alexa.voice.core.processor.superbowl.SuperbowlDirective;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This directive instructs a device to play audio, depending on the {@link PlayBehavior}.
 */

public final class AudioPlayDirective extends SuperbowlDirective {
    /**
     * Shares the AudioPlayer namespace with ClearQueue; only NAME tells the two apart.
     */
    public static final String NAMESPACE = "AudioPlayer";

    public static final String NAME = "Play";

    private final PlayBehavior playBehavior;
    private final AudioItem audioItem;

    /**
     * Defines the behavior for how playback is handled when play is called - clear prior playback
     * or add to the queue.
     */
    public enum PlayBehavior {
        /** Replace all items in the playQueue. */
        REPLACE_ALL("REPLACE_ALL"),

        /** Add to the playQueue. */
        ENQUEUE("ENQUEUE"),

        /** Replace the enqueued items in the playQueue. */
        REPLACE_ENQUEUED("REPLACE_ENQUEUED"),

        /** Unknown value. */
        UNKNOWN("UNKNOWN");

        private final String id;

        PlayBehavior(String id) {
            this.id = id;
        }

        /**
         * Parses the string representation of the play behavior.
         *
         * @param name String name of the play behavior.
         * @return PlayBehavior value.
         */
        public static AudioPlayDirective.PlayBehavior parse(String name) {
            // Same lookup as ClearBehavior.parse: ids are compared ignoring case, and null or an
            // unknown name gives UNKNOWN.
            for (AudioPlayDirective.PlayBehavior playBehavior :
                    AudioPlayDirective.PlayBehavior.values()) {
                if (playBehavior.getId().equalsIgnoreCase(name)) {
                    return playBehavior;
                }
            }
            return AudioPlayDirective.PlayBehavior.UNKNOWN;
        }

        /**
         * Returns the string representation of the play behavior.
         *
         * @return String representation of the play behavior.
         */
        public String getId() {
            return id;
        }
    }

    /** Factory to create {@link AudioPlayDirective} from a {@link JSONObject} */
    public static final class Factory extends DirectiveBaseFactory<AudioPlayDirective> {
        private AudioItem parseAudioItem(JSONObject audioItemNode,
                                         ContentProvider contentProvider) throws JSONException {
            // audioItemId and stream are both required; a missing key throws JSONException before
            // any content lookup happens.
            return new AudioItem(audioItemNode.getString("audioItemId"),
                    parseStream(audioItemNode.getJSONObject("stream"), contentProvider));
        }

        private Stream parseStream(JSONObject streamNode, ContentProvider contentProvider)
                throws JSONException {
            // Throws IllegalArgumentException for a cid url whose id is empty, e.g. "cid:".
            ContentUrl contentUrl = new ContentUrl(streamNode.getString("url"));
            AudioSource audioSource = null;

            // A cid url must resolve through contentProvider, or parsing fails with
            // IllegalArgumentException rather than JSONException. For any other scheme audioSource
            // stays null, so hasAttachedAudio is false.
            if (contentUrl.isAttachedContent()) {
                Content content = contentProvider.get(contentUrl.getContentId());
                if (content == null) {
                    throw new IllegalArgumentException("No content attached " + contentUrl.getContentId());
                }
                audioSource = content.audioSource();
            }

            // token and url are required. expiryTime and expectedPreviousToken are null when their
            // keys are absent, and offset defaults to 0.
            return new Stream(streamNode.optString("expiryTime", null),
                    contentUrl.getUrl(),
                    streamNode.getString("token"),
                    streamNode.optString("expectedPreviousToken", null),
                    streamNode.optLong("offsetInMilliseconds"),
                    audioSource,
                    parseProgressReport(streamNode.optJSONObject("progressReport")));
        }

        /**
         * An absent progressReport becomes (0, 0) and never null, because Stream.equals and
         * hashCode dereference it. Missing inner keys also default to 0.
         */
        private ProgressReport parseProgressReport(JSONObject progressReportNode) {
            if (progressReportNode == null) {
                return new ProgressReport(0, 0);
            }

            return new ProgressReport(progressReportNode.optLong("progressReportDelayInMilliseconds"),
                    progressReportNode.optLong("progressReportIntervalInMilliseconds"));
        }

        @Override
        public AudioPlayDirective create(JSONObject directive, ContentProvider contentProvider)
                throws JSONException {
            // playBehavior and audioItem are both required in payload. An unknown playBehavior
            // still builds, as UNKNOWN.
            return new AudioPlayDirective.Builder()
                    .playBehavior(PlayBehavior.parse(directive.getJSONObject("payload").getString("playBehavior")))
                    .audioItem(parseAudioItem(directive.getJSONObject("payload").getJSONObject("audioItem"), contentProvider))
                    .dialogRequestId(getDialogRequestId(directive))
                    .messageId(getMessageId(directive))
                    .build();
        }
    }

    /**
     * id and stream must be non-null, since equals and hashCode dereference both. The factory
     * guarantees this through getString and parseStream.
     */
    public static final class AudioItem {
        private final String id;
        private final Stream stream;

        /**
         * Creates a audio item.
         * @param id Audio item id
         * @param stream Stream to be set
         */
        public AudioItem(String id, Stream stream) {
            this.id = id;
            this.stream = stream;
        }

        /**
         * Returns the ID of the audio to be played.
         *
         * @return The ID of the audio to be played.
         */
        public String getId() {
            return id;
        }

        /**
         * Returns the stream.
         *
         * @return The stream.
         */
        public Stream getStream() {
            return stream;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || AudioItem.class != o.getClass()) {
                return false;
            }

            AudioItem audioItem = (AudioItem) o;

            if (!id.equals(audioItem.id)) {
                return false;
            }
            return stream.equals(audioItem.stream);
        }

        @Override
        public int hashCode() {
            int result = id.hashCode();
            result = 31 * result + stream.hashCode();
            return result;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("AudioItem{");
            sb.append("id='").append(id).append('\'');
            sb.append(", stream=").append(stream);
            sb.append('}');
            return sb.toString();
        }
    }

    public static final class ProgressReport {
        private final long delayInMilliseconds;
        private final long intervalInMilliseconds;

        /**
         * Creates a progress report object
         * @param delayInMilliseconds progress report delay milliseconds
         * @param intervalInMilliseconds progress report interval milliseconds
         */
        public ProgressReport(long delayInMilliseconds, long intervalInMilliseconds) {
            this.delayInMilliseconds = delayInMilliseconds;
            this.intervalInMilliseconds = intervalInMilliseconds;
        }

        /**
         * Returns the progress report delay in milliseconds.
         *
         * @return The progress report delay in milliseconds.
         */
        public long getDelayInMilliseconds() {
            return delayInMilliseconds;
        }

        /**
         * Returns the time interval in milliseconds to receive a progress report.
         *
         * @return The time interval in milliseconds to receive a progress report.
         */
        public long getIntervalInMilliseconds() {
            return intervalInMilliseconds;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || ProgressReport.class != o.getClass()) {
                return false;
            }

            ProgressReport that = (ProgressReport) o;

            if (delayInMilliseconds != that.delayInMilliseconds) {
                return false;
            }
            return intervalInMilliseconds == that.intervalInMilliseconds;
        }

        @Override
        public int hashCode() {
            // Folds the long into an int the same way Long.hashCode does, e.g. 0x100000001L gives
            // 1 ^ 1 = 0.
            int result = (int) (delayInMilliseconds ^ (delayInMilliseconds >>> 32));
            result = 31 * result + (int) (intervalInMilliseconds ^ (intervalInMilliseconds >>> 32));
            return result;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("ProgressReport{");
            sb.append("delayInMilliseconds=").append(delayInMilliseconds);
            sb.append(", intervalInMilliseconds=").append(intervalInMilliseconds);
            sb.append('}');
            return sb.toString();
        }
    }

    /** Stream object. */
    public static final class Stream {
        /**
         * url, token and progressReport must be non-null because equals and hashCode dereference
         * them. expiryTime, expectedPreviousToken and audioSource may be null.
         */
        private final String expiryTime;
        private final String url;
        private final String token;
        private final String expectedPreviousToken;
        private final long offsetInMilliseconds;
        private final AudioSource audioSource;
        private final ProgressReport progressReport;

        /**
         * Creates a stream object
         * @param expiryTime stream expire time
         * @param url stream url
         * @param token stream token
         * @param expectedPreviousToken token of the previous play directive
         * @param offsetInMilliseconds offset of the stream in milliseconds
         * @param attachedAudio audio source
         * @param progressReport progress report delay info of the stream
         */
        public Stream(String expiryTime, String url, String token, String expectedPreviousToken,
                      long offsetInMilliseconds,
                      AudioSource attachedAudio, ProgressReport progressReport) {
            this.expiryTime = expiryTime;
            this.url = url;
            this.token = token;
            this.expectedPreviousToken = expectedPreviousToken;
            this.offsetInMilliseconds = offsetInMilliseconds;
            this.audioSource = attachedAudio;
            this.progressReport = progressReport;
        }

        /**
         * Returns the expiry time of the stream.
         *
         * @return The expiry time of the stream.
         */
        public String getExpiryTime() {
            return expiryTime;
        }

        /**
         * Returns the URL of the media asset to be streamed.
         * @return URL of the media asset to be streamed.
         */
        public String getUrl() {
            return url;
        }

        /**
         * Returns the token for the stream.
         * @return Token for the stream.
         */
        public String getToken() {
            return token;
        }

        /**
         * Returns the token for the previous audio stream, if there is one.
         *
         * @return Token for the previous audio stream, if there is one.
         */
        public String getExpectedPreviousToken() {
            return expectedPreviousToken;
        }

        /**
         * Returns the time offset where the stream should begin playing.
         *
         * @return Time offset where the stream should begin playing.
         */
        public long getOffsetInMilliseconds() {
            return offsetInMilliseconds;
        }

        /**
         * Returns the progress report info for stream.
         *
         * @return The progress report info for stream.
         */
        public ProgressReport getProgressReport() {
            return progressReport;
        }

        /**
         * Returns the source of the audio for the stream.
         * @return Source of the audio for the stream.
         */
        public AudioSource getAudioSource() {
            return audioSource;
        }

        /**
         * Returns {@code true} if the audio is attached.
         *
         * @return {@code true} if the audio is attached.
         */
        public boolean hasAttachedAudio() {
            // True only for cid urls whose content the provider resolved during parsing.
            return audioSource != null;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || Stream.class != o.getClass()) {
                return false;
            }

            Stream stream = (Stream) o;

            if (offsetInMilliseconds != stream.offsetInMilliseconds) {
                return false;
            }
            if (expiryTime != null ? !expiryTime.equals(stream.expiryTime) : stream.expiryTime != null) {
                return false;
            }
            if (!url.equals(stream.url)) {
                return false;
            }
            if (!token.equals(stream.token)) {
                return false;
            }
            if (expectedPreviousToken != null
                    ? !expectedPreviousToken.equals(stream.expectedPreviousToken)
                    : stream.expectedPreviousToken != null) {
                return false;
            }
            if (audioSource != null
                    ? !audioSource.equals(stream.audioSource)
                    : stream.audioSource != null) {
                return false;
            }
            return progressReport.equals(stream.progressReport);
        }

        @Override
        public int hashCode() {
            // Covers the same fields as equals, so equal streams hash equally; the order of fields
            // differs, which doesn't matter.
            int result = url.hashCode();
            result = 31 * result + (expiryTime != null ? expiryTime.hashCode() : 0);
            result = 31 * result + token.hashCode();
            result = 31 * result + (expectedPreviousToken != null ? expectedPreviousToken.hashCode() : 0);
            result = 31 * result + (int) (offsetInMilliseconds ^ (offsetInMilliseconds >>> 32));
            result = 31 * result + (audioSource != null ? audioSource.hashCode() : 0);
            result = 31 * result + progressReport.hashCode();
            return result;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Stream{");
            sb.append("expiryTime='").append(expiryTime).append('\'');
            sb.append(", url='").append(url).append('\'');
            sb.append(", token='").append(token).append('\'');
            sb.append(", expectedPreviousToken='").append(expectedPreviousToken).append('\'');
            sb.append(", offsetInMilliseconds=").append(offsetInMilliseconds);
            sb.append(", audioSource=").append(audioSource);
            sb.append(", progressReport=").append(progressReport);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * A builder to construct a {@link AudioPlayDirective}
     */
    public static final class Builder extends SuperbowlDirective.Builder<AudioPlayDirective> {
        PlayBehavior playBehavior;
        AudioItem audioItem;

        public Builder() {
            super(NAMESPACE, NAME);
        }

        /**
         * Set the audio item.
         * @param audioItem The audio item to set.
         * @return The current builder instance (allows call chaining).
         */
        public AudioPlayDirective.Builder audioItem(AudioItem audioItem) {
            this.audioItem = audioItem;
            return this;
        }

        /**
         * Set the behavior of this play event.
         * @param playBehavior The play behavior to set.
         * @return The current builder instance (allows call chaining).
         */
        public Builder playBehavior(PlayBehavior playBehavior) {
            this.playBehavior = playBehavior;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public AudioPlayDirective build() {
            // Nothing is checked here, so playBehavior and audioItem must be set before building.
            // equals, hashCode and toString rely on them being present.
            return new AudioPlayDirective(this);
        }
    }

    /**
     * Creates a Directive state object.
     *
     * @param builder Builder with setter methods used to populate this object's attributes.
     */
    AudioPlayDirective(Builder builder) {
        super(builder);
        this.playBehavior = builder.playBehavior;
        this.audioItem = builder.audioItem;
    }

    /**
     * Returns a enum value defining the way the playQueue should be updated when play is called.
     * See
     * {@link PlayBehavior}
     *
     * @return See
     * {@link PlayBehavior}
     */
    public PlayBehavior getPlayBehavior() {
        return playBehavior;
    }

    /**
     * Returns a object containing information on the audio to be played.
     * See
     * {@link AudioItem}
     *
     * @return See
     * {@link AudioItem}
     */
    public AudioItem getAudioItem() {
        return audioItem;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || AudioPlayDirective.class != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        AudioPlayDirective that = (AudioPlayDirective) o;

        // playBehavior must be non-null here; for enums this is the same as an identity check.
        if (!playBehavior.equals(that.playBehavior)) {
            return false;
        }
        return audioItem.equals(that.audioItem);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + playBehavior.hashCode();
        result = 31 * result + audioItem.hashCode();
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AudioPlayDirective{");
        sb.append("playBehavior='").append(playBehavior).append('\'');
        sb.append(", audioItem=").append(audioItem);
        sb.append('}');
        return sb.toString();
    }
}
