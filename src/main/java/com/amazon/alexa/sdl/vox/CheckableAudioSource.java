package com.amazon.alexa.sdl.vox;

import com.amazon.alexa.voice.core.AudioSource;

/**
 * An audio source that can tell whether it has been closed.
 */
public interface CheckableAudioSource extends AudioSource {
    /**
     * @return true once {@link #close()} has been called
     */
    boolean isClosed();
}
