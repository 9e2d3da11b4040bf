/*
 * Holds one immutable playback snapshot (token, player activity and offset) and turns it into a
 * JSON object with the keys token, playerActivity and offsetInMilliseconds. The constructor checks
 * through Preconditions that token and activity are not null and that the offset is not negative.
 * Because of that check, equals, hashCode and toJsonObject use the fields without their own null
 * checks.
 */
package com.amazon.alexa.voice.core.processor.superbowl.context;

import com.amazon.alexa.voice.core.internal.util.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

public final class AudioPlaybackState {
    private final String token;
    private final AudioPlayerState playerActivity;
    private final long offsetInMilliseconds;

    public AudioPlaybackState(AudioPlayerState playerActivity, long offsetInMilliseconds, String token) {
        Preconditions.notNull(token, "token == null");
        Preconditions.notNull(playerActivity, "playerActivity == null");
        Preconditions.min(offsetInMilliseconds, 0L, "offsetInMilliseconds cannot be negative");
        this.token = token;
        this.playerActivity = playerActivity;
        this.offsetInMilliseconds = offsetInMilliseconds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AudioPlaybackState that = (AudioPlaybackState) o;

        if (offsetInMilliseconds != that.offsetInMilliseconds) return false;
        if (!token.equals(that.token)) return false;
        // The activity is compared with ==, by reference, not with equals.
        return playerActivity == that.playerActivity;
    }

    @Override
    public int hashCode() {
        int result = token.hashCode();
        result = 31 * result + playerActivity.hashCode();
        // The long offset is folded into an int by XORing its high and low halves; for 4294967296
        // ms the shift gives 1, the XOR gives 4294967297 and the int cast keeps 1.
        result = 31 * result + (int) (offsetInMilliseconds ^ (offsetInMilliseconds >>> 32));
        return result;
    }

    public long getOffsetInMilliseconds() {
        return offsetInMilliseconds;
    }

    public AudioPlayerState getPlayerActivity() {
        return playerActivity;
    }

    public String getToken() {
        return token;
    }

    public JSONObject toJsonObject() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("token", token);
        // The activity is written as its getId() value, not as the object itself.
        json.put("playerActivity", playerActivity.getId());
        json.put("offsetInMilliseconds", offsetInMilliseconds);
        return json;
    }

    @Override
    public String toString() {
        return "AudioPlaybackState{" +
                "token='" + token + '\'' +
                ", playerActivity=" + playerActivity +
                ", offsetInMilliseconds=" + offsetInMilliseconds +
                '}';
    }
}
