/*
 * Builds a multipart body by hand, reads its boundary from a Content-Type value with boundaryOf,
 * and parses it with parse into parts whose headers, Content-ID and body bytes are compared. A
 * body that ends before its closing delimiter must make parse throw.
 */
package com.amazon.alexa.sdl.vox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The voice service's answers are multipart bodies: directives as JSON parts and their audio as binary attachments
 * named by Content-ID.
 */
public class MultipartParserTest {

    @Test
    public void aDirectiveAndItsBinaryAttachmentComeOutWhole() throws Exception {
        // The attachment holds a CRLF, a double dash and a non-ASCII byte, so a part body may end
        // only at the full delimiter line, never at any of these alone.
        byte[] audio = {0, 1, '\r', '\n', '-', '-', (byte) 0xff, '\r', '\n', 0};
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("preamble\r\n--b-1\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n"
                + "{\"directive\":{}}\r\n--b-1\r\ncontent-id: <speech-1>\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        body.write(audio);
        body.write("\r\n--b-1--\r\nepilogue".getBytes(StandardCharsets.US_ASCII));

        // The boundary parameter is quoted and sits after another parameter; boundaryOf must
        // return b-1 with the quotes stripped.
        String boundary = MultipartParser.boundaryOf("multipart/related; type=\"application/json\"; boundary=\"b-1\"");
        List<MultipartParser.Part> parts = MultipartParser.parse(body.toByteArray(), boundary);

        assertEquals(2, parts.size());
        // The header was written as Content-Type but is read as content-type, so header lookup
        // ignores case.
        assertEquals("application/json; charset=UTF-8", parts.get(0).header("content-type"));
        assertEquals("{\"directive\":{}}", new String(parts.get(0).body(), StandardCharsets.UTF_8));
        assertNull(parts.get(0).contentId());
        // The Content-ID was written in angle brackets and comes back without them; a part with no
        // Content-ID gives null.
        assertEquals("speech-1", parts.get(1).contentId());
        assertArrayEquals(audio, parts.get(1).body());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aPartWithoutItsClosingBoundaryIsRefused() {
        // Only an opening delimiter is present, so the single part never ends.
        MultipartParser.parse("--b\r\nContent-ID: <a>\r\n\r\nno end".getBytes(StandardCharsets.US_ASCII), "b");
    }
}
