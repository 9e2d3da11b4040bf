/*
 * Checks that CircularBuffer, once over capacity, keeps only the newest bytes in write order and
 * that reads honour the destination offset.
 */
package com.amazon.alexa.voice.core.internal.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/**
 * The buffer that holds the audio before speech begins keeps the newest bytes, oldest first.
 */
public class CircularBufferTest {

    @Test
    public void writesIntoAFullBufferOverwriteTheOldestBytes() {
        CircularBuffer buffer = new CircularBuffer(8);
        buffer.write(new byte[] {1, 2, 3, 4, 5}, 0, 5);
        byte[] first = new byte[2];
        assertEquals(2, buffer.read(first, 0, 2));
        // Bytes 3, 4, 5 remain; six more make nine, so capacity 8 overwrites the oldest, 3.
        buffer.write(new byte[] {0, 6, 7, 8, 9, 10, 11, 0}, 1, 6);

        byte[] held = new byte[10];
        assertEquals(8, buffer.read(held, 1, 9));
        // The zeros at each end show the read began at offset 1 and filled 8 of 9 slots.
        assertArrayEquals(new byte[] {0, 4, 5, 6, 7, 8, 9, 10, 11, 0}, held);
        assertTrue(buffer.empty());
    }

    @Test
    public void aWriteLargerThanTheBufferKeepsItsLastBytes() {
        CircularBuffer buffer = new CircularBuffer(4);
        buffer.write(new byte[] {1, 2, 3}, 0, 3);
        buffer.write(new byte[] {4, 5, 6, 7, 8, 9}, 0, 6);

        byte[] held = new byte[6];
        assertEquals(4, buffer.read(held, 0, 6));
        assertArrayEquals(new byte[] {6, 7, 8, 9}, Arrays.copyOf(held, 4));
        // Once emptied, a read returns 0, not -1.
        assertEquals(0, buffer.read(held, 0, 6));
    }
}
