package com.amazon.alexa.sdl;

/**
 * Takes the audio a microphone records.
 */
public interface SdlAudioConsumer {

    /**
     * @param audioBuffer the next PCM bytes recorded.
     */
    void didRecordAudio(byte[] audioBuffer);

    /**
     * Recording has ended; no more audio follows until the next recording.
     */
    void didStopRecording();
}
