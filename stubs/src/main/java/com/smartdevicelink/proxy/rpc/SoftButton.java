// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.proxy.rpc.enums.SoftButtonType;

/** A button on the head unit's screen; a press comes back as OnButtonPress CUSTOM_BUTTON with its id. */
public class SoftButton {
    private SoftButtonType mType;
    private String mText;
    private Image mImage;
    private Integer mSoftButtonID;


    /** What the button shows. */
    public SoftButtonType getType() {
        return mType;
    }

    /** Sets: what the button shows. */
    public void setType(SoftButtonType type) {
        mType = type;
    }

    /** The caption, or null. */
    public String getText() {
        return mText;
    }

    /** Sets: the caption, or null. */
    public void setText(String text) {
        mText = text;
    }

    /** Sets: the image, or null. */
    public void setImage(Image image) {
        mImage = image;
    }

    /** The id reported when pressed. */
    public Integer getSoftButtonID() {
        return mSoftButtonID;
    }

    /** Sets: the id reported when pressed. */
    public void setSoftButtonID(Integer softButtonID) {
        mSoftButtonID = softButtonID;
    }
}
