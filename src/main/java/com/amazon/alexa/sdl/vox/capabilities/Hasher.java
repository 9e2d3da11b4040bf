package com.amazon.alexa.sdl.vox.capabilities;

import com.google.common.hash.Hashing;

import java.nio.charset.Charset;

/**
 * Computes the digest under which published capabilities are remembered.
 */
public class Hasher {
    private static final String TAG = Hasher.class.getSimpleName();

    /**
     * Returns the SHA-256 digest of the text, as lower-case hex. The same text and charset always
     * give the same string.
     *
     * @param text the text to hash
     * @param charset how the text is turned into bytes
     * @return 64 hex digits
     */
    public String computeHash(String text, Charset charset) {
        return Hashing.sha256().hashString(text, charset).toString();
    }
}
