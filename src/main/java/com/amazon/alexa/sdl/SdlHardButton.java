package com.amazon.alexa.sdl;

import com.smartdevicelink.proxy.rpc.enums.ButtonName;

/**
 * Head-unit hard buttons the app subscribes to for playback control.
 */
public enum SdlHardButton {
    PLAY_PAUSE(ButtonName.PLAY_PAUSE),
    SEEK_LEFT(ButtonName.SEEKLEFT),
    SEEK_RIGHT(ButtonName.SEEKRIGHT);

    private final ButtonName mButtonName;

    SdlHardButton(ButtonName buttonName) {
        mButtonName = buttonName;
    }

    /**
     * @return The SDL name of this button, as used in SubscribeButton and UnsubscribeButton.
     */
    public ButtonName getButtonName() {
        return mButtonName;
    }
}
