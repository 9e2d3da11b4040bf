/*
 * Wraps caller text in a list holding one TTS chunk, tagged with the speech capability that
 * matches how the text is written: a plain phrase, SAPI phonemes or LH+ phonemes.
 */
package com.amazon.alexa.sdl.audio.prompt;

import com.smartdevicelink.proxy.rpc.TTSChunk;
import com.smartdevicelink.proxy.rpc.enums.SpeechCapabilities;

import java.util.Collections;
import java.util.Vector;

public class SdlTTSAudioPrompt implements SdlAudioPrompt {
    private final Vector<TTSChunk> mTTSChunks;

    /**
     * Each branch stores textToSpeech unchanged in exactly one chunk; only the SpeechCapabilities
     * tag differs.
     */
    public SdlTTSAudioPrompt(CustomPhraseAudioPrompt promptType, String textToSpeech) {
        switch(promptType) {
            case SAPI_PHONEME:
                mTTSChunks = new Vector<>();
                mTTSChunks.add(new TTSChunk(textToSpeech, SpeechCapabilities.SAPI_PHONEMES));
                break;
            case LH_PLUS_PHONEME:
                mTTSChunks = new Vector<>();
                mTTSChunks.add(new TTSChunk(textToSpeech, SpeechCapabilities.LHPLUS_PHONEMES));
                break;
            case PHRASE:
            // Any other prompt type falls through to plain text, the same as PHRASE.
            default:
                mTTSChunks = new Vector<>(Collections.singletonList(
                        new TTSChunk(textToSpeech, SpeechCapabilities.TEXT)));
                break;
        }
    }

    /**
     * Returns the stored vector, built once in the constructor, so every call gives the same chunk
     * list.
     */
    @Override
    public Vector<TTSChunk> getTTSChunk() {
        return mTTSChunks;
    }

    /**
     * Represents how the custom text to be spoken is expressed
     */
    public enum CustomPhraseAudioPrompt {
        PHRASE,
        SAPI_PHONEME,
        LH_PLUS_PHONEME
    }
}
