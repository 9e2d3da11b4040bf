/*
 * Part of the stand-in for the cloud voice service (see VoiceServiceStandIn): reads the multipart
 * bodies the app sends and writes the multipart answers it gets.
 */
package standin.voice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.Buffer;

/**
 * Multipart bodies: parsing {@code multipart/*} requests into parts and writing
 * {@code multipart/related} answers.
 */
public final class Multipart {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"([^\"]*)\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final byte[] CRLF = {'\r', '\n'};
    private static final byte[] HEADERS_END = {'\r', '\n', '\r', '\n'};

    private Multipart() {
    }

    /** One part of a multipart body. */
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
            return mHeaders.get(name);
        }

        /** @return the part's form name (Content-Disposition {@code name=}), or null */
        public String name() {
            final String disposition = header("Content-Disposition");
            if (disposition == null) {
                return null;
            }
            final Matcher matcher = PART_NAME.matcher(disposition);
            return matcher.find() ? matcher.group(1) : null;
        }

        /** @return the part's Content-Type, or null */
        public String contentType() {
            return header("Content-Type");
        }

        /** @return the part's body */
        public byte[] body() {
            return mBody;
        }

        /** @return the part's body as UTF-8 text */
        public String bodyUtf8() {
            return new String(mBody, StandardCharsets.UTF_8);
        }
    }

    /**
     * @param contentType the body's Content-Type, e.g. {@code multipart/form-data; boundary=x}
     * @param body        the body
     * @return the parts, in order; empty when the body isn't multipart
     */
    public static List<Part> parse(String contentType, byte[] body) {
        if (contentType == null || !contentType.toLowerCase(Locale.US).startsWith("multipart/")) {
            return Collections.emptyList();
        }
        final Matcher matcher = BOUNDARY.matcher(contentType);
        if (!matcher.find()) {
            return Collections.emptyList();
        }
        final String boundary = matcher.group(2) != null ? matcher.group(2) : matcher.group(1);
        final byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        final byte[] innerDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        final List<Part> parts = new ArrayList<>();
        int position = indexOf(body, delimiter, 0);
        while (position >= 0) {
            position += delimiter.length;
            // "--" after a delimiter closes the body.
            if (position + 1 < body.length && body[position] == '-' && body[position + 1] == '-') {
                break;
            }
            position = indexOf(body, CRLF, position);
            if (position < 0) {
                break;
            }
            position += CRLF.length;
            final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            final int bodyStart;
            if (indexOf(body, CRLF, position) == position) {
                // A part with no headers.
                bodyStart = position + CRLF.length;
            } else {
                final int headersEnd = indexOf(body, HEADERS_END, position);
                if (headersEnd < 0) {
                    break;
                }
                final String headerText = new String(body, position, headersEnd - position, StandardCharsets.ISO_8859_1);
                for (String line : headerText.split("\r\n")) {
                    final int colon = line.indexOf(':');
                    if (colon > 0) {
                        headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
                bodyStart = headersEnd + HEADERS_END.length;
            }
            final int bodyEnd = indexOf(body, innerDelimiter, bodyStart);
            if (bodyEnd < 0) {
                break;
            }
            final byte[] partBody = new byte[Math.max(0, bodyEnd - bodyStart)];
            System.arraycopy(body, bodyStart, partBody, 0, partBody.length);
            parts.add(new Part(headers, partBody));
            position = bodyEnd + CRLF.length;
        }
        return parts;
    }

    /**
     * Writes a {@code multipart/related} answer.
     *
     * @param directives  the directives' JSON texts, one part each
     * @param attachments binary parts by content id, each with its Content-Type
     * @param out         receives the Content-Type of the body at index 0
     * @return the body
     * @throws IOException never in practice (the body is written to memory)
     */
    static byte[] write(List<String> directives, Map<String, Attachment> attachments, String[] out)
            throws IOException {
        final MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MediaType.get("multipart/related"));
        for (String directive : directives) {
            builder.addPart(RequestBody.create(MediaType.get("application/json; charset=UTF-8"), directive));
        }
        for (Map.Entry<String, Attachment> entry : attachments.entrySet()) {
            builder.addPart(Headers.of("Content-ID", "<" + entry.getKey() + ">"),
                    RequestBody.create(MediaType.get(entry.getValue().contentType()), entry.getValue().data()));
        }
        final MultipartBody body = builder.build();
        final Buffer buffer = new Buffer();
        body.writeTo(buffer);
        out[0] = body.contentType().toString();
        return buffer.readByteArray();
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Binary content sent with directives, looked up by the app through {@code cid:} URLs. */
    public static final class Attachment {
        private final String mContentType;
        private final byte[] mData;

        /**
         * @param contentType the MIME type, e.g. {@code audio/L16; rate=24000; channels=1}
         * @param data        the content
         */
        public Attachment(String contentType, byte[] data) {
            mContentType = contentType;
            mData = data;
        }

        /** @return the MIME type */
        public String contentType() {
            return mContentType;
        }

        /** @return the content */
        public byte[] data() {
            return mData;
        }
    }
}
