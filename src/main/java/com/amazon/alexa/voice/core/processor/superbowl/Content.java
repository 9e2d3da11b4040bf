package com.amazon.alexa.voice.core.processor.superbowl;

import com.amazon.alexa.voice.core.AudioSource;

/**
 * Binary content attached to a directive (e.g. the speech of a Speak directive), referred to from
 * the directive by a {@code cid:<id>} URL.
 */
public interface Content {
    /**
     * @return the content as audio to read
     */
    AudioSource audioSource();
}
