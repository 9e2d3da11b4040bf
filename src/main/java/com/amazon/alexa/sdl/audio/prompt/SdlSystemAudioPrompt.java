package com.amazon.alexa.sdl.audio.prompt;

import com.smartdevicelink.proxy.rpc.TTSChunk;
import com.smartdevicelink.proxy.rpc.enums.SpeechCapabilities;

import java.util.Collections;
import java.util.Vector;

/**
 * The class for playing canned prompts from the SDL module.
 */
public class SdlSystemAudioPrompt implements SdlAudioPrompt {

    /**
     * Always holds exactly one PRE_RECORDED chunk whose text is a PromptType constant name, so
     * renaming a constant changes the text sent.
     */
    private final Vector<TTSChunk> mTTSChunks;

    /**
     * Creates a SDL voice prompt using an {@link PromptType} and its associated identifier.
     */
    public SdlSystemAudioPrompt(PromptType promptType) {
        // A null promptType throws NullPointerException from the enum switch.
        switch (promptType) {
            case HELP_JINGLE:
                mTTSChunks = new Vector<>(Collections.singletonList(
                        new TTSChunk(PromptType.HELP_JINGLE.name(), SpeechCapabilities.PRE_RECORDED)));
                break;
            case INITIAL_JINGLE:
                mTTSChunks = new Vector<>(Collections.singletonList(
                        new TTSChunk(PromptType.INITIAL_JINGLE.name(), SpeechCapabilities.PRE_RECORDED)));
                break;
            case LISTEN_JINGLE:
                mTTSChunks = new Vector<>(Collections.singletonList(
                        new TTSChunk(PromptType.LISTEN_JINGLE.name(), SpeechCapabilities.PRE_RECORDED)));
                break;
            case NEGATIVE_JINGLE:
                mTTSChunks = new Vector<>(Collections.singletonList(
                        new TTSChunk(PromptType.NEGATIVE_JINGLE.name(), SpeechCapabilities.PRE_RECORDED)));
                break;
            case POSITIVE_JINGLE:
            // Any PromptType without its own case, including ones added later, plays as
            // POSITIVE_JINGLE.
            default:
                mTTSChunks = new Vector<>(Collections.singletonList(
                        new TTSChunk(PromptType.POSITIVE_JINGLE.name(), SpeechCapabilities.PRE_RECORDED)));
                break;
        }
    }

    /**
     * @return Returns the chunk of Text-To-Speech data
     */
    @Override
    public Vector<TTSChunk> getTTSChunk() {
        // Returns the internal Vector itself, so changes made by a caller alter this prompt.
        return mTTSChunks;
    }

    /**
     * Represents the type of canned prompts for the SDL module
     */
    public enum PromptType {
        HELP_JINGLE, INITIAL_JINGLE, LISTEN_JINGLE, POSITIVE_JINGLE, NEGATIVE_JINGLE
    }
}
