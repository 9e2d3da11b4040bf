package com.amazon.alexa.voice.core;

import java.io.Closeable;
import java.io.IOException;

/**
 * A stream of audio bytes that is read in pieces, e.g. the microphone audio of a Recognize event or
 * the attached audio of a Speak directive.
 */
public interface AudioSource extends Closeable {
    /**
     * Reads up to {@code length} bytes into {@code buffer}.
     *
     * @param buffer the buffer to fill
     * @param offset the first index of {@code buffer} to write
     * @param length the most bytes to read
     * @return the number of bytes read, 0 when no audio is available yet, or -1 at the end of the
     * stream
     * @throws IOException if the audio can't be read
     */
    int read(byte[] buffer, int offset, int length) throws IOException;

    /**
     * Closes the source; later reads return -1 or fail.
     *
     * @throws IOException if closing fails
     */
    @Override
    void close() throws IOException;
}
