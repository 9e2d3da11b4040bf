// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

/** The SDL message version the head unit speaks. */
public class SdlMsgVersion {
    private Integer mMajorVersion;
    private Integer mMinorVersion;

    /** An empty version. */
    public SdlMsgVersion() {
    }

    /** A version major.minor. */
    public SdlMsgVersion(Integer majorVersion, Integer minorVersion) {
        mMajorVersion = majorVersion;
        mMinorVersion = minorVersion;
    }

    /** The major version, or null. */
    public Integer getMajorVersion() {
        return mMajorVersion;
    }

    /** Sets: the major version, or null. */
    public void setMajorVersion(Integer majorVersion) {
        mMajorVersion = majorVersion;
    }

    /** The minor version, or null. */
    public Integer getMinorVersion() {
        return mMinorVersion;
    }
}
