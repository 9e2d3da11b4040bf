/*
 * Describes the SpeechSynthesizer SpeechState context: a content token, a free-form activity
 * string and an offset in milliseconds. The Builder gathers the three values. build() checks that
 * the offset is not negative and that the token and activity are not null, and only then does the
 * private constructor copy them. getPayload writes them under the keys token, offsetInMilliseconds
 * and playerActivity, so two of the three keys differ from their field names.
 */
package com.amazon.alexa.voice.core.processor.superbowl.context;

import com.amazon.alexa.voice.core.internal.util.Preconditions;
import com.amazon.alexa.voice.core.processor.superbowl.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class SynthesizeSpeechContext extends Context {

    /**
     * Constant for indicating that synthesis activity has finished.
     */
    public static final String ACTIVITY_FINISHED = "FINISHED";
    /**
     * Constant for indicating that synthesis activity is currently playing.
     */
    public static final String ACTIVITY_PLAYING = "PLAYING";

    private final String contentToken;
    private final String activity;
    private final long offsetInMilliseconds;

    private SynthesizeSpeechContext(Builder b) {
        super(b);
        this.contentToken = b.contentToken;
        this.activity = b.activity;
        this.offsetInMilliseconds = b.offsetInMilliseconds;
    }

    /**
     * The payload carries contentToken as token and activity as playerActivity; the keys, not the
     * field names, are what goes out.
     */
    @Override
    protected JSONObject getPayload() throws JSONException {
        final JSONObject payload = new JSONObject();
        payload.put("token", contentToken);
        payload.put("offsetInMilliseconds", offsetInMilliseconds);
        payload.put("playerActivity", activity);
        return payload;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SynthesizeSpeechContext that = (SynthesizeSpeechContext) o;

        if (offsetInMilliseconds != that.offsetInMilliseconds) return false;
        // contentToken and activity are used without null checks, which holds because build()
        // rejects nulls.
        if (!contentToken.equals(that.contentToken)) return false;
        return activity.equals(that.activity);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + contentToken.hashCode();
        result = 31 * result + activity.hashCode();
        // The offset is folded the usual way for a long; 1500 ms has zero high bits, so it adds
        // 1500 unchanged.
        result = 31 * result + (int) (offsetInMilliseconds ^ (offsetInMilliseconds >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "SynthesizeSpeechContext{" +
                "namespace='" + getNamespace() + '\'' +
                ", name='" + getName() + '\'' +
                ", contentToken='" + contentToken + '\'' +
                ", activity='" + activity + '\'' +
                ", offsetInMilliseconds=" + offsetInMilliseconds +
                '}';
    }

    /**
     * Returns the string exactly as given to the builder, which is not limited to the two ACTIVITY
     * constants.
     */
    public String getActivity() {
        return activity;
    }

    public String getContentToken() {
        return contentToken;
    }

    public long getOffsetInMilliseconds() {
        return offsetInMilliseconds;
    }

    public static final class Builder extends Context.Builder<SynthesizeSpeechContext> {

        private String contentToken;
        private String activity;
        private long offsetInMilliseconds;

        public Builder() {
            super("SpeechSynthesizer", "SpeechState");
        }

        /**
         * Any non-null string passes build(); ACTIVITY_FINISHED and ACTIVITY_PLAYING are offered
         * but not enforced.
         */
        public SynthesizeSpeechContext.Builder activity(String activity) {
            this.activity = activity;
            return this;
        }

        public SynthesizeSpeechContext.Builder contentToken(String contentToken) {
            this.contentToken = contentToken;
            return this;
        }

        /**
         * Defaults to 0, which passes the minimum check, so calling this setter is optional.
         */
        public SynthesizeSpeechContext.Builder offsetInMilliseconds(long offsetInMilliseconds) {
            this.offsetInMilliseconds = offsetInMilliseconds;
            return this;
        }

        @Override
        public SynthesizeSpeechContext build() {
            // The offset check runs first, so a builder with both a negative offset and a missing
            // token fails on the offset.
            Preconditions.min(offsetInMilliseconds, 0L, "Offset cannot be negative");
            Preconditions.notNull(contentToken, "contentToken == null");
            Preconditions.notNull(activity, "activity == null");
            return new SynthesizeSpeechContext(this);
        }
    }
}
