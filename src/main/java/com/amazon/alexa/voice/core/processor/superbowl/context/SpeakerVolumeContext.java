package com.amazon.alexa.voice.core.processor.superbowl.context;

import com.amazon.alexa.voice.core.internal.util.Preconditions;
import com.amazon.alexa.voice.core.processor.superbowl.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A minimal context that defines how device speaker (or whatever part that plays media) is configured
 */
public final class SpeakerVolumeContext extends Context {

    private final boolean muted;
    /**
     * Build checks that the volume falls in the documented range 0..100.
     */
    private final int volume;

    private SpeakerVolumeContext(Builder b) {
        super(b);
        this.muted = b.muted;
        this.volume = b.volume;
    }

    @Override
    protected JSONObject getPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("volume", volume);
        // Volume and muted are independent, so a muted speaker still reports its volume level.
        payload.put("muted", muted);
        return payload;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SpeakerVolumeContext that = (SpeakerVolumeContext) o;

        if (muted != that.muted) return false;
        return volume == that.volume;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // A muted speaker adds 1 and an unmuted one adds 0.
        result = 31 * result + (muted ? 1 : 0);
        result = 31 * result + volume;
        return result;
    }

    @Override
    public String toString() {
        return "SpeakerVolumeContext{" +
                "namespace='" + getNamespace() + '\'' +
                ", name='" + getName() + '\'' +
                ", muted=" + muted +
                ", volume=" + volume +
                '}';
    }

    /**
     * Builder utility class for speaker volume context
     */
    public static final class Builder extends Context.Builder<SpeakerVolumeContext> {
        private boolean muted;
        /**
         * Left unset, these are unmuted and volume 0, and 0 passes the range check.
         */
        private int volume;

        public Builder() {
            super("Speaker", "VolumeState");
        }

        /**
         * Sets muted state of device speaker
         *
         * @param muted whether or not device is muted
         * @return this builder
         */
        public SpeakerVolumeContext.Builder muted(boolean muted) {
            this.muted = muted;
            return this;
        }

        /**
         * Set current speaker volume
         *
         * @param volume in range 0..100
         * @return this builder
         */
        public SpeakerVolumeContext.Builder volume(int volume) {
            this.volume = volume;
            return this;
        }

        @Override
        public SpeakerVolumeContext build() {
            // The volume is only checked here, so a volume that was out of range while building is
            // fine if corrected before build.
            Preconditions.range(volume, 0, 100, "Volume has to be in range 0..100");
            return new SpeakerVolumeContext(this);
        }
    }
}
