/*
 * Turns hand-built RenderPlayerInfo JSON into the media data the head unit shows. render parses
 * the JSON with the directive factory, hands it to a RenderPlayerInfoResponder inside a Consumable
 * that records accept and fails on reject, and keeps the data the responder passes to its callback
 * in mShown. The static builders make the envelope, the content with provider and length, art
 * sources and controls. One test feeds complete input; the other feeds a bad URL, odd sizes,
 * missing text and an over-long length, and checks each fallback.
 */
package com.amazon.alexa.sdl.vox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.alexa.sdl.data.SdlMediaData;
import com.amazon.alexa.sdl.media.MediaPlaybackControlNames;
import com.amazon.alexa.sdl.testing.HostTestCase;
import com.amazon.alexa.voice.core.Consumable;
import com.amazon.alexa.voice.core.Directive;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;

import java.net.URL;
import java.util.Collections;

/**
 * How a TemplateRuntime.RenderPlayerInfo directive becomes what the head unit's media scene shows.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RenderPlayerInfoResponderTest extends HostTestCase {
    /**
     * Set by the responder's callback during render; null until a directive has been rendered.
     */
    private SdlMediaData mShown;
    /**
     * Reset to false before each response, so true proves this directive was accepted.
     */
    private boolean mAccepted;

    @Test
    public void mapsTextArtAndControls() throws Exception {
        // Art sources are listed small, large, medium, so getting medium back shows the choice
        // goes by size, not by position.
        JSONObject content = content(200000)
                .put("header", "Now playing").put("title", "Song").put("titleSubtext2", "Album")
                .put("art", new JSONObject().put("sources", new JSONArray()
                        .put(source("https://art.example/s.png", "small"))
                        .put(source("https://art.example/l.png", "large"))
                        .put(source("https://art.example/m.png", "medium"))));
        JSONArray controls = new JSONArray()
                .put(control("PLAY_PAUSE")).put(control("NEXT")).put(control("SHUFFLE"))
                .put(new JSONObject().put("type", "BUTTON").put("enabled", true));

        JSONObject directive = directive(content);
        directive.getJSONObject("payload").put("controls", controls);
        render(directive);

        assertTrue(mAccepted);
        assertEquals(Optional.of("Now playing"), mShown.getMediaHeader());
        assertEquals(Optional.of(200000L), mShown.getDurationInMs());
        // Medium is preferred to large, large to small, whatever their order.
        assertEquals(Optional.of(new URL("https://art.example/m.png")), mShown.getMediaImageUrl());
        // A control without a name is left out; unknown names are unsupported.
        assertEquals(ImmutableList.of(MediaPlaybackControlNames.PLAY_PAUSE, MediaPlaybackControlNames.NEXT,
                MediaPlaybackControlNames.UNSUPPORTED), mShown.getPlaybackControls());
    }

    @Test
    public void missingPartsFallBack() throws Exception {
        // A malformed URL is dropped; with no preferred size left, the first source is taken.
        JSONObject content = content(215999000).put("title", "Song")
                .put("art", new JSONObject().put("sources", new JSONArray()
                        .put(source("not a url", "medium"))
                        .put(source("https://art.example/a.png", "huge"))
                        .put(source("https://art.example/b.png", null))));

        // 215999000 ms is 212400000 + 3540000 + 59000, exactly 59 h 59 min 59 s, the length the
        // duration check must refuse.
        render(directive(content));

        assertEquals(Optional.of(new URL("https://art.example/a.png")), mShown.getMediaImageUrl());
        // With no titleSubtext2 the album becomes an empty string, while the missing artist and
        // header stay absent.
        assertEquals(Optional.of(""), mShown.getMediaAlbum());
        assertFalse(mShown.getMediaArtist().isPresent());
        assertFalse(mShown.getMediaHeader().isPresent());
        // 59:59:59 and longer is not shown as a duration.
        assertFalse(mShown.getDurationInMs().isPresent());
        // No controls key gives an empty list, not null.
        assertEquals(Collections.emptyList(), mShown.getPlaybackControls());
    }

    private void render(JSONObject directive) throws Exception {
        // Parsing runs before mAccepted is reset and before the responder is built, so a parse
        // error throws straight out of the test.
        final RenderPlayerInfoDirective parsed = new RenderPlayerInfoDirective.Factory().create(directive, null);
        mAccepted = false;
        // The callback keeps only the shown data and ignores its second argument.
        new RenderPlayerInfoResponder((data, item) -> mShown = data).respond(new Consumable<Directive>() {
            public Directive get() {
                return parsed;
            }

            public void accept() {
                mAccepted = true;
            }

            public void reject(Throwable throwable) {
                // Any rejection becomes a test failure that carries the cause.
                throw new AssertionError(throwable);
            }
        });
    }

    /**
     * Wraps content in the envelope a directive needs: a header with namespace, name and message
     * id, and a payload with the audio item id.
     */
    private static JSONObject directive(JSONObject content) throws Exception {
        return new JSONObject()
                .put("header", new JSONObject().put("namespace", "TemplateRuntime").put("name", "RenderPlayerInfo")
                        .put("messageId", "m-1"))
                .put("payload", new JSONObject().put("audioItemId", "item-1").put("content", content));
    }

    /**
     * Each content gets a provider whose logo has its own small source, so art from the logo must
     * never be picked as the media image.
     */
    private static JSONObject content(long lengthMs) throws Exception {
        return new JSONObject()
                .put("provider", new JSONObject().put("name", "Provider").put("logo", new JSONObject()
                        .put("sources", new JSONArray().put(source("https://art.example/logo.png", "small")))))
                .put("mediaLengthInMilliseconds", lengthMs);
    }

    private static JSONObject source(String url, String size) throws Exception {
        JSONObject source = new JSONObject().put("url", url);
        // A null size leaves the key out instead of writing a JSON null.
        return size == null ? source : source.put("size", size);
    }

    private static JSONObject control(String name) throws Exception {
        // A complete button, enabled and not selected; only its name differs between calls.
        return new JSONObject().put("type", "BUTTON").put("name", name).put("enabled", true).put("selected", false);
    }
}
