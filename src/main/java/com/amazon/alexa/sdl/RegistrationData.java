package com.amazon.alexa.sdl;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.smartdevicelink.proxy.rpc.AudioPassThruCapabilities;
import com.smartdevicelink.proxy.rpc.SdlMsgVersion;
import com.smartdevicelink.proxy.rpc.VehicleType;

import java.util.List;

/**
 * What the head unit told the app when it registered: vehicle type, HMI (system software)
 * version, SDL message version and audio pass-thru capabilities. Made with {@link #builder()}.
 */
public class RegistrationData {
    private static final String TAG = RegistrationData.class.getSimpleName();

    private final Optional<VehicleType> mVehicleType;
    private final Optional<String> mHmiVersionString;
    private final Optional<SoftwareVersion> mSdlMessageVersion;
    private final List<AudioPassThruCapabilities> mAudioPassThruCapabilities;

    private RegistrationData(RegistrationDataBuilder builder) {
        mVehicleType = builder.mVehicleType;
        mHmiVersionString = builder.mHmiVersionString;
        mSdlMessageVersion = builder.mSdlMessageVersion;
        mAudioPassThruCapabilities = builder.mAudioPassThruCapabilities;
    }

    /**
     * @return a new builder with every field absent and no audio pass-thru capabilities.
     */
    public static RegistrationDataBuilder builder() {
        return new RegistrationDataBuilder();
    }

    /**
     * @return the audio pass-thru capabilities; empty when the head unit's microphone is not used.
     */
    public List<AudioPassThruCapabilities> getAudioPassThruCapabilities() {
        return mAudioPassThruCapabilities;
    }

    /**
     * @return the HMI version parsed from the HMI version string, when that string is a valid
     *     version.
     */
    public Optional<SoftwareVersion> getHMIVersion() {
        if (mHmiVersionString.isPresent()
                && SoftwareVersion.isValidSoftwareVersionString(mHmiVersionString.get())) {
            return Optional.of(SoftwareVersion.fromSoftwareSystemVersion(mHmiVersionString.get()));
        }
        return Optional.absent();
    }

    /**
     * @return the head unit's system software version as given.
     */
    public Optional<String> getHMIVersionString() {
        return mHmiVersionString;
    }

    /**
     * @return the SDL message version.
     */
    public Optional<SoftwareVersion> getSdlMessageVersion() {
        return mSdlMessageVersion;
    }

    /**
     * @return the vehicle type.
     */
    public Optional<VehicleType> getVehicleType() {
        return mVehicleType;
    }

    /**
     * Builds {@link RegistrationData}.
     */
    public static class RegistrationDataBuilder {
        private Optional<VehicleType> mVehicleType = Optional.absent();
        private Optional<String> mHmiVersionString = Optional.absent();
        private Optional<SoftwareVersion> mSdlMessageVersion = Optional.absent();
        private List<AudioPassThruCapabilities> mAudioPassThruCapabilities = ImmutableList.of();

        private RegistrationDataBuilder() {
        }

        /**
         * @param audioPassThruCapabilities the head unit's audio pass-thru capabilities.
         * @return this builder.
         */
        public RegistrationDataBuilder audioPassThruCapabilities(
                List<AudioPassThruCapabilities> audioPassThruCapabilities) {
            mAudioPassThruCapabilities = ImmutableList.copyOf(audioPassThruCapabilities);
            return this;
        }

        /**
         * @param hmiVersionString the head unit's system software version.
         * @return this builder.
         */
        public RegistrationDataBuilder hmiVersionString(String hmiVersionString) {
            mHmiVersionString = Optional.of(hmiVersionString);
            return this;
        }

        /**
         * @param sdlMsgVersion the SDL message version; kept as a {@link SoftwareVersion}.
         * @return this builder.
         */
        public RegistrationDataBuilder sdlMessageVersion(SdlMsgVersion sdlMsgVersion) {
            mSdlMessageVersion = Optional.of(SoftwareVersion.fromSdlMsgVersion(sdlMsgVersion));
            return this;
        }

        /**
         * @param vehicleType the vehicle type.
         * @return this builder.
         */
        public RegistrationDataBuilder vehicleType(VehicleType vehicleType) {
            mVehicleType = Optional.of(vehicleType);
            return this;
        }

        /**
         * @return the registration data.
         */
        public RegistrationData build() {
            return new RegistrationData(this);
        }
    }
}
