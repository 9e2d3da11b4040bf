package com.amazon.alexa.voice.core.internal.util;

/**
 * A byte ring of fixed capacity that keeps the newest bytes: a write into a full buffer overwrites
 * the oldest ones, so writing never fails. Reads take the oldest bytes first.
 */
public final class CircularBuffer {
    private final byte[] mBuffer;
    /** Index of the oldest byte. */
    private int mHead;
    /** Number of bytes held. */
    private int mSize;

    /**
     * @param capacityBytes the most bytes held; must be positive
     */
    public CircularBuffer(int capacityBytes) {
        Preconditions.min(capacityBytes, 1, "capacityBytes < 1");
        mBuffer = new byte[capacityBytes];
    }

    /**
     * @return true when no byte is held
     */
    public synchronized boolean empty() {
        return mSize == 0;
    }

    /**
     * Moves up to {@code len} of the oldest bytes into {@code b}.
     *
     * @param b   the destination
     * @param off the first index of {@code b} to write
     * @param len the most bytes to move
     * @return the number of bytes moved, 0 when empty
     */
    public synchronized int read(byte[] b, int off, int len) {
        final int count = Math.min(len, mSize);
        final int first = Math.min(count, mBuffer.length - mHead);
        System.arraycopy(mBuffer, mHead, b, off, first);
        System.arraycopy(mBuffer, 0, b, off + first, count - first);
        mHead = (mHead + count) % mBuffer.length;
        mSize -= count;
        return count;
    }

    /**
     * Appends {@code len} bytes of {@code b}, dropping the oldest bytes held when there is no room.
     * When {@code len} exceeds the capacity only the last capacity bytes are kept.
     *
     * @param b   the source
     * @param off the first index of {@code b} to take
     * @param len the number of bytes to append
     */
    public synchronized void write(byte[] b, int off, int len) {
        final int capacity = mBuffer.length;
        if (len >= capacity) {
            System.arraycopy(b, off + len - capacity, mBuffer, 0, capacity);
            mHead = 0;
            mSize = capacity;
            return;
        }
        final int overflow = Math.max(0, mSize + len - capacity);
        mHead = (mHead + overflow) % capacity;
        mSize -= overflow;
        final int tail = (mHead + mSize) % capacity;
        final int first = Math.min(len, capacity - tail);
        System.arraycopy(b, off, mBuffer, tail, first);
        System.arraycopy(b, off + first, mBuffer, 0, len - first);
        mSize += len;
    }
}
