package com.amazon.alexa.voice.core.capabilities;

import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.List;

/**
 * The interfaces the device supports, as published to the voice service's capabilities API. It is
 * serialized with Gson to {@code {"envelopeVersion": "20160207", "capabilities": [...]}}; the
 * capabilities are kept sorted by {@link Capability#COMPARATOR}, so equal sets always give the same
 * JSON (and the same stored hash).
 */
public final class DeviceCapabilities {
    /** The version of the request envelope. */
    public static final String ENVELOPE_VERSION = "20160207";

    @SerializedName("envelopeVersion")
    private final String mEnvelopeVersion;

    @SerializedName("capabilities")
    private final List<Capability> mCapabilities;

    /**
     * @param capabilities the supported interfaces, in any order
     */
    public DeviceCapabilities(Collection<Capability> capabilities) {
        mEnvelopeVersion = ENVELOPE_VERSION;
        mCapabilities = ImmutableList.sortedCopyOf(Capability.COMPARATOR, capabilities);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final DeviceCapabilities that = (DeviceCapabilities) o;
        return mEnvelopeVersion.equals(that.mEnvelopeVersion) && mCapabilities.equals(that.mCapabilities);
    }

    @Override
    public int hashCode() {
        return 31 * mEnvelopeVersion.hashCode() + mCapabilities.hashCode();
    }
}
