package com.amazon.alexa.sdl.vox;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Splits a MIME multipart body (RFC 2046) into its parts.
 */
public final class MultipartParser {
    private static final String TAG = MultipartParser.class.getSimpleName();
    private static final byte[] CRLF = {'\r', '\n'};
    private static final byte[] HEADER_END = {'\r', '\n', '\r', '\n'};

    private MultipartParser() {
    }

    /**
     * One part: its headers (names in lower case) and its bytes.
     */
    public static final class Part {
        private final Map<String, String> mHeaders;
        private final byte[] mBody;

        Part(Map<String, String> headers, byte[] body) {
            mHeaders = headers;
            mBody = body;
        }

        /**
         * @param name a header name, in any case
         * @return the header's value, or null
         */
        public String header(String name) {
            return mHeaders.get(name.toLowerCase(Locale.US));
        }

        /**
         * @return the part's bytes
         */
        public byte[] body() {
            return mBody;
        }

        /**
         * @return the Content-ID without its angle brackets, or null
         */
        public String contentId() {
            final String id = header("Content-ID");
            if (id == null) {
                return null;
            }
            final String trimmed = id.trim();
            return trimmed.startsWith("<") && trimmed.endsWith(">")
                    ? trimmed.substring(1, trimmed.length() - 1) : trimmed;
        }
    }

    /**
     * Reads the boundary parameter of a multipart Content-Type.
     *
     * @param contentType e.g. {@code multipart/related; boundary=abc}
     * @return the boundary, or null when there is none
     */
    public static String boundaryOf(String contentType) {
        if (contentType == null) {
            return null;
        }
        for (String parameter : contentType.split(";")) {
            final String[] pair = parameter.trim().split("=", 2);
            if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("boundary")) {
                return pair[1].trim().replace("\"", "");
            }
        }
        return null;
    }

    /**
     * Splits the body into parts; text before the first and after the last boundary is ignored.
     *
     * @param body the whole multipart body
     * @param boundary the boundary from the Content-Type
     * @return the parts in order
     * @throws IllegalArgumentException when a part is not closed by a boundary
     */
    public static ImmutableList<Part> parse(byte[] body, String boundary) {
        final byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
        final ImmutableList.Builder<Part> parts = ImmutableList.builder();
        int position = indexOf(body, delimiter, 0);
        while (position >= 0) {
            position += delimiter.length;
            if (startsWith(body, position, new byte[] {'-', '-'})) {
                break;
            }
            final int lineEnd = indexOf(body, CRLF, position);
            if (lineEnd < 0) {
                throw new IllegalArgumentException("Multipart boundary line without end");
            }
            position = lineEnd + CRLF.length;
            final Map<String, String> headers = new HashMap<>();
            final int bodyStart;
            if (startsWith(body, position, CRLF)) {
                bodyStart = position + CRLF.length;
            } else {
                final int headersEnd = indexOf(body, HEADER_END, position);
                if (headersEnd < 0) {
                    throw new IllegalArgumentException("Multipart part without end of headers");
                }
                for (String line : new String(body, position, headersEnd - position,
                        StandardCharsets.UTF_8).split("\r\n")) {
                    final int colon = line.indexOf(':');
                    if (colon > 0) {
                        headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US),
                                line.substring(colon + 1).trim());
                    }
                }
                bodyStart = headersEnd + HEADER_END.length;
            }
            final byte[] closing = concat(CRLF, delimiter);
            final int bodyEnd = indexOf(body, closing, bodyStart);
            if (bodyEnd < 0) {
                throw new IllegalArgumentException("Multipart part without closing boundary");
            }
            parts.add(new Part(ImmutableMap.copyOf(headers), Arrays.copyOfRange(body, bodyStart, bodyEnd)));
            position = bodyEnd + CRLF.length;
        }
        return parts.build();
    }

    private static byte[] concat(byte[] first, byte[] second) {
        final byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    private static boolean startsWith(byte[] data, int from, byte[] prefix) {
        if (from < 0 || from + prefix.length > data.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[from + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        for (int i = Math.max(0, from); i + target.length <= data.length; i++) {
            if (startsWith(data, i, target)) {
                return i;
            }
        }
        return -1;
    }
}
