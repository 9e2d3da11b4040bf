// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

/** An image on the head unit, named by the file it was uploaded as. */
public class Image {
    private String mValue;

    /** An image with no file name yet. */
    public Image() {
    }

    /** The image uploaded under the given file name. */
    public Image(String value) {
        mValue = value;
    }

    /** The uploaded file's name. */
    public String getValue() {
        return mValue;
    }
}
