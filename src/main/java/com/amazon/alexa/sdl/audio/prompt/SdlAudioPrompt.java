package com.amazon.alexa.sdl.audio.prompt;

import com.smartdevicelink.proxy.rpc.TTSChunk;

import java.util.Vector;

/**
 * A prompt the head unit speaks or plays, given as text-to-speech chunks.
 */
public interface SdlAudioPrompt {

    /**
     * @return the chunks making up the prompt.
     */
    Vector<TTSChunk> getTTSChunk();
}
