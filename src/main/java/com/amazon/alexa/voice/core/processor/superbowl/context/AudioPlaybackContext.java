package com.amazon.alexa.voice.core.processor.superbowl.context;

import com.amazon.alexa.voice.core.internal.util.Preconditions;
import com.amazon.alexa.voice.core.processor.superbowl.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link Context} that offers basic information of the current state of the playback.
 */
public final class AudioPlaybackContext extends Context {
    /**
     * All playback fields live in one AudioPlaybackState, so equality, hashing and the payload all
     * go through it.
     */
    private final AudioPlaybackState playbackState;
    private AudioPlaybackContext(Builder b) {
        super(b);
        // The arguments follow the state constructor's order (activity, offset, token), not the
        // builder's field order. That constructor checks the same rules again.
        playbackState = new AudioPlaybackState(b.playerActivity, b.offset, b.token);
    }

    @Override
    public String toString() {
        return "AudioPlaybackContext{" +
                "namespace='" + getNamespace() + '\'' +
                ", name='" + getName() + '\'' +
                ", playbackState='" + playbackState + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The base class comparison runs first. Playback state is compared only when the base
        // parts match.
        if (!super.equals(o)) return false;

        AudioPlaybackContext that = (AudioPlaybackContext) o;

        return playbackState.equals(that.playbackState);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + playbackState.hashCode();
        return result;
    }

    @Override
    protected JSONObject getPayload() throws JSONException {
        // The payload is exactly the state's JSON: token, playerActivity id and
        // offsetInMilliseconds.
        return playbackState.toJsonObject();
    }

    /**
     * @return The offset in milliseconds representing the user's last known playback position.
     */
    public long getOffsetInMilliseconds() {
        return playbackState.getOffsetInMilliseconds();
    }

    /**
     * @return The player's current activity.
     */
    public AudioPlayerState getPlayerActivity() {
        return playbackState.getPlayerActivity();
    }

    /**
     * @return The user's current token.
     */
    public String getToken() {
        return playbackState.getToken();
    }


    /**
     * A builder for AudioPlaybackContext
     *
     * @see AudioPlaybackContext
     */
    public static final class Builder extends Context.Builder<AudioPlaybackContext> {

        private String token;
        private AudioPlayerState playerActivity;
        /**
         * Left unset, the offset stays 0, which passes the non-negative check. The token and
         * activity start as null and must be set before build.
         */
        private long offset;

        public Builder() {
            // These two strings are fixed for the builder, so every AudioPlaybackContext carries
            // the same pair.
            super("AudioPlayer", "PlaybackState");
        }

        /**
         * Sets the offset in milliseconds representing the user's last known playback position
         *
         * @param offsetInMilliseconds the offset in ms
         * @return self
         */
        public AudioPlaybackContext.Builder offset(long offsetInMilliseconds) {
            this.offset = offsetInMilliseconds;
            return this;
        }

        /**
         * Sets the player's current state.
         *
         * @param playerActivity the player
         * @return this builder
         * @see AudioPlayerState
         */
        public AudioPlaybackContext.Builder playerActivity(AudioPlayerState playerActivity) {
            this.playerActivity = playerActivity;
            return this;
        }

        /**
         * Sets the user's current token.
         *
         * @param token the token
         * @return this builder
         */
        public AudioPlaybackContext.Builder token(String token) {
            this.token = token;
            return this;
        }

        @Override
        public AudioPlaybackContext build() {
            Preconditions.notNull(token, "token == null");
            Preconditions.notNull(playerActivity, "playerActivity == null");
            // Zero is allowed, for example playback at its very start. Only a negative offset is
            // refused.
            Preconditions.min(offset, 0L, "Offset cannot be negative");
            return new AudioPlaybackContext(this);
        }
    }
}
