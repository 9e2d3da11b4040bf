// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc.enums;

/** How the text of a TTS chunk is to be read. */
public enum SpeechCapabilities {
    TEXT, SAPI_PHONEMES, LHPLUS_PHONEMES, PRE_RECORDED
}
