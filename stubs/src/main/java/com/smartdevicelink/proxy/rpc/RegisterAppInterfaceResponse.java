// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCResponse;
import java.util.List;

/** The head unit's answer to registration: what the car and its head unit are. */
public class RegisterAppInterfaceResponse extends RPCResponse {
    private VehicleType mVehicleType;
    private String mSystemSoftwareVersion;
    private SdlMsgVersion mSdlMsgVersion;
    private List<AudioPassThruCapabilities> mAudioPassThruCapabilities;
    private HMICapabilities mHmiCapabilities;
    private DisplayCapabilities mDisplayCapabilities;

    /** An empty response; the head unit fills it. */
    public RegisterAppInterfaceResponse() {
        super(FunctionID.REGISTER_APP_INTERFACE);
    }

    /** The car. */
    public VehicleType getVehicleType() {
        return mVehicleType;
    }

    /** Sets: the car. */
    public void setVehicleType(VehicleType vehicleType) {
        mVehicleType = vehicleType;
    }

    /** The head unit's software version. */
    public String getSystemSoftwareVersion() {
        return mSystemSoftwareVersion;
    }

    /** Sets: the head unit's software version. */
    public void setSystemSoftwareVersion(String systemSoftwareVersion) {
        mSystemSoftwareVersion = systemSoftwareVersion;
    }

    /** The SDL message version. */
    public SdlMsgVersion getSdlMsgVersion() {
        return mSdlMsgVersion;
    }

    /** Sets: the SDL message version. */
    public void setSdlMsgVersion(SdlMsgVersion sdlMsgVersion) {
        mSdlMsgVersion = sdlMsgVersion;
    }

    /** Microphone formats. */
    public List<AudioPassThruCapabilities> getAudioPassThruCapabilities() {
        return mAudioPassThruCapabilities;
    }

    /** Sets: microphone formats. */
    public void setAudioPassThruCapabilities(List<AudioPassThruCapabilities> audioPassThruCapabilities) {
        mAudioPassThruCapabilities = audioPassThruCapabilities;
    }

    /** What the head unit offers. */
    public HMICapabilities getHmiCapabilities() {
        return mHmiCapabilities;
    }

    /** Sets: what the head unit offers. */
    public void setHmiCapabilities(HMICapabilities hmiCapabilities) {
        mHmiCapabilities = hmiCapabilities;
    }

    /** What its screen can show. */
    public DisplayCapabilities getDisplayCapabilities() {
        return mDisplayCapabilities;
    }

    /** Sets: what its screen can show. */
    public void setDisplayCapabilities(DisplayCapabilities displayCapabilities) {
        mDisplayCapabilities = displayCapabilities;
    }
}
