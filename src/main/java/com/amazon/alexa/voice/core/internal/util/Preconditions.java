package com.amazon.alexa.voice.core.internal.util;

/**
 * Argument checks used across the voice core. Each check throws at once with the given message.
 */
public final class Preconditions {
    private Preconditions() {
        throw new IllegalStateException("No instances!");
    }

    /**
     * @param value   the value to check
     * @param message the message of the exception
     * @param <T>     the type of the value
     * @return {@code value}
     * @throws NullPointerException when {@code value} is null
     */
    public static <T> T notNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    /**
     * @param value   the value to check
     * @param min     the smallest allowed value
     * @param message the message of the exception
     * @return {@code value}
     * @throws IllegalArgumentException when {@code value < min}
     */
    public static long min(long value, long min, String message) {
        if (value < min) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /**
     * @param value   the value to check
     * @param min     the smallest allowed value
     * @param max     the largest allowed value
     * @param message the message of the exception
     * @return {@code value}
     * @throws IllegalArgumentException when {@code value} is outside {@code [min, max]}
     */
    public static int range(int value, int min, int max, String message) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /**
     * @param value   the value to check
     * @param type    the type {@code value} must have
     * @param message the message of the exception
     * @param <T>     the required type
     * @return {@code value} as {@code T}
     * @throws IllegalArgumentException when {@code value} is not an instance of {@code type}
     */
    public static <T> T instance(Object value, Class<T> type, String message) {
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException(message);
        }
        return type.cast(value);
    }
}
