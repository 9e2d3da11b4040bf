package com.amazon.alexa.sdl;

import com.google.common.base.Preconditions;

/**
 * Gives the microphone the app records from: the head unit's, through audio pass-through.
 */
public class MicrophoneControllerFactory {
    private static final String TAG = MicrophoneControllerFactory.class.getSimpleName();

    private final MicrophoneController mMicrophoneController;

    /**
     * @param requestClient sends the audio pass-through requests.
     */
    public MicrophoneControllerFactory(SdlRequestClient requestClient) {
        mMicrophoneController = new MicrophoneController(Preconditions.checkNotNull(requestClient));
    }

    /**
     * @return the microphone controller; the same one every time.
     */
    public MicrophoneController getMicrophoneController() {
        return mMicrophoneController;
    }
}
