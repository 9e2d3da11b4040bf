// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.proxy.rpc.enums.SpeechCapabilities;

/** One piece of text for the head unit to speak. */
public class TTSChunk {
    private String mText;
    private SpeechCapabilities mType;

    /** A chunk of the given text and kind. */
    public TTSChunk(String text, SpeechCapabilities type) {
        mText = text;
        mType = type;
    }

    /** The text, or a prompt name for PRE_RECORDED. */
    public String getText() {
        return mText;
    }

    /** Sets: the text, or a prompt name for PRE_RECORDED. */
    public void setText(String text) {
        mText = text;
    }

    /** How the text is written. */
    public SpeechCapabilities getType() {
        return mType;
    }

    /** Sets: how the text is written. */
    public void setType(SpeechCapabilities type) {
        mType = type;
    }
}
