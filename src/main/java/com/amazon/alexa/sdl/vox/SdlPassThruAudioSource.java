/*
 * Buffers audio written as byte arrays and serves it to readers as a stream. write copies each
 * array into a chunk appended to a blocking deque. read takes chunks from the front, copies them
 * into the caller's buffer and pushes any unread remainder back to the front, so bytes come out in
 * write order. close sets a flag that rejects further writes and appends an end-of-stream marker;
 * read puts that marker back after seeing it, so each later read also returns -1.
 */
package com.amazon.alexa.sdl.vox;

import android.support.annotation.NonNull;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * SdlPassThruAudioSource buffers written audio data and serves it to readers as an audio source.
 */
public class SdlPassThruAudioSource implements CheckableAudioSource {

    /**
     * Shared sentinel that read identifies through isEndOfStream, not through its empty data.
     */
    private static final AudioPacket END_OF_STREAM = new AudioPacket() {

        private final byte[] noData = new byte[0];

        @Override
        public boolean isEndOfStream() {
            return true;
        }

        @Override
        public byte[] getAudioPacket() {
            return noData;
        }
    };

    private final BlockingDeque<AudioPacket> audioPacketsDeque = new LinkedBlockingDeque<>();

    private volatile boolean isClosed = false;

    public SdlPassThruAudioSource() {
    }

    private void checkClosed() {
        if (isClosed) {
            throw new IllegalStateException("AudioSource already closed");
        }
    }

    @Override
    public void close() throws IOException {
        isClosed = true;
        audioPacketsDeque.add(END_OF_STREAM);
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    @Override
    public int read(byte[] bytes, int offset, int len) throws IOException {
        int numChunksInQueue;
        int totalBytesRead = 0;
        // A len of 0 skips the loop and returns 0 without blocking.
        while (len > 0) {
            numChunksInQueue = audioPacketsDeque.size();
            if (totalBytesRead > 0 && 0 == numChunksInQueue) {
                /** Prevents this method from blocking. As soon as 1 or more bytes are
                 available, the data gets returned to the caller immediately */
                return totalBytesRead;
            }
            try {
                // Given the check above, an empty deque is reached here only before this call has
                // read anything, so take blocks until data or the marker arrives. An interrupt is
                // swallowed and the take retried.
                AudioPacket audioPacket = audioPacketsDeque.take();
                if (audioPacket.isEndOfStream()) {
                    audioPacketsDeque.addFirst(audioPacket);
                    // Bytes already copied are returned first; -1 comes only when this call read
                    // nothing.
                    return totalBytesRead > 0 ? totalBytesRead : -1;
                }
                byte[] audioDataChunk = audioPacket.getAudioPacket();
                int audioDataChunkLen = audioDataChunk.length;

                int bytesToCopy = Math.min(len, audioDataChunkLen);

                System.arraycopy(audioDataChunk, 0, bytes, offset + totalBytesRead, bytesToCopy);
                totalBytesRead += bytesToCopy;
                len -= bytesToCopy;

                // Example: with 4 bytes requested and a 6-byte chunk, 4 bytes are copied and a new
                // 2-byte chunk holding the tail goes back to the front for the next read.
                if (bytesToCopy < audioDataChunk.length) {
                    audioPacket = new SdlAudioChunk(audioDataChunk, bytesToCopy,
                            audioDataChunkLen - bytesToCopy);
                    audioPacketsDeque.addFirst(audioPacket);
                }
            } catch (InterruptedException e) {
                continue;
            }
        }
        return totalBytesRead;
    }

    public void write(byte[] audioData) {
        // A write after close throws IllegalStateException.
        checkClosed();
        // The copy lets the caller reuse its array after write returns.
        AudioPacket audioPacket = new SdlAudioChunk(audioData);
        audioPacketsDeque.addLast(audioPacket);
    }

    private interface AudioPacket {
        boolean isEndOfStream();
        byte[] getAudioPacket();
    }

    private static class SdlAudioChunk implements AudioPacket {

        private final byte[] audioData;

        SdlAudioChunk(@NonNull byte[] audioData, int offset, int len) {
            this.audioData = new byte[len];
            System.arraycopy(audioData, offset, this.audioData, 0, len);
        }

        SdlAudioChunk(@NonNull byte[] audioData) {
            Preconditions.checkNotNull(audioData);
            this.audioData = Arrays.copyOf(audioData, audioData.length);
        }

        @Override
        public boolean isEndOfStream() {
            return false;
        }

        @Override
        public byte[] getAudioPacket() {
            return audioData;
        }
    }

    private static final String TAG = SdlPassThruAudioSource.class.getSimpleName();
}
