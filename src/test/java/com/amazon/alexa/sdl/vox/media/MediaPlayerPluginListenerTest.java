/*
 * Builds a MediaPlayerPluginListener over the MediaDataCache and ActiveMediaTrackRegister
 * singletons, clearing both before each test. The tests call its playback callbacks with audio
 * items built from an id and a stream token. After each call they read the media data the register
 * holds as active and check its title, album and controls. The tests put song data in the cache
 * under the item id, and e-book data under the stream token.
 */
package com.amazon.alexa.sdl.vox.media;

import static org.junit.Assert.assertEquals;

import com.amazon.alexa.sdl.ButtonPressedState;
import com.amazon.alexa.sdl.data.SdlMediaData;
import com.amazon.alexa.sdl.media.ActiveMediaTrackRegister;
import com.amazon.alexa.sdl.media.MediaDataCache;
import com.amazon.alexa.sdl.media.MediaPlaybackControlNames;
import com.amazon.alexa.sdl.media.SdlMediaController;
import com.amazon.alexa.sdl.testing.HostTestCase;
import com.amazon.alexa.voice.core.processor.superbowl.directives.AudioPlayDirective;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The app's own titles for items whose player information can't be shown.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MediaPlayerPluginListenerTest extends HostTestCase {
    /**
     * Singletons shared across tests; setUp clears both so earlier tests leave nothing behind.
     */
    private final MediaDataCache mCache = MediaDataCache.getInstance();
    private final ActiveMediaTrackRegister mRegister = ActiveMediaTrackRegister.getInstance();
    private MediaPlayerPluginListener mListener;

    @Before
    public void setUp() {
        mCache.clear();
        mRegister.clearActiveTrackInfo();
        mListener = new MediaPlayerPluginListener(mCache, mRegister, new SdlMediaController(), new PhoneMediaPlayer(mApp),
                new ButtonPressedState());
    }

    @Test
    public void audiobooksAndEbooksGetTheAppsOwnTitles() {
        // With nothing cached, an id starting with "AudibleClientId." gets "Playing Audible" and
        // only the PLAY_PAUSE control.
        mListener.onAudioPlaybackStarted(item("AudibleClientId.42", "token-a"));
        assertEquals(Optional.of("Playing Audible"), shown().getMediaTitle());
        assertEquals(ImmutableList.of(MediaPlaybackControlNames.PLAY_PAUSE), shown().getPlaybackControls());

        // An id containing ebotts_audio_resource_group_id with no cache entry for its token gets
        // "Playing eBook".
        mListener.onAudioPlaybackStarted(item("x.ebotts_audio_resource_group_id.1", "token-b"));
        assertEquals(Optional.of("Playing eBook"), shown().getMediaTitle());

        // An e-book's information is found by its stream token; its header becomes the album.
        mCache.put("token-c", SdlMediaData.builder().title("Book").header("Chapter 1").provider("Books")
                .playbackControls(ImmutableList.of(MediaPlaybackControlNames.NEXT)).build());
        mListener.onAudioPlaybackStarted(item("y.ebotts_audio_resource_group_id.2", "token-c"));
        assertEquals(Optional.of("Book"), shown().getMediaTitle());
        assertEquals(Optional.of("Chapter 1"), shown().getMediaAlbum());
        // The cached NEXT control is not kept; only PLAY_PAUSE is shown.
        assertEquals(ImmutableList.of(MediaPlaybackControlNames.PLAY_PAUSE), shown().getPlaybackControls());
    }

    @Test
    public void aPausedItemKeepsItsOwnInformation() {
        // Cached under the item id, not the token.
        mCache.put("song-1", SdlMediaData.builder().title("First").provider("Music").build());
        mListener.onAudioPlaybackStarted(item("song-1", "token-1"));
        // The next item's information arrives while the first still plays; then the first pauses.
        mListener.onRenderPlayerInfo(SdlMediaData.builder().title("Second").provider("Music").build(), "song-2");
        mListener.onAudioPlaybackPaused(item("song-1", "token-1"));

        assertEquals(Optional.of("First"), shown().getMediaTitle());
    }

    /**
     * Unwraps two Optionals, so it throws if there is no active track or it has no media data.
     */
    private SdlMediaData shown() {
        return mRegister.getActiveTrackInfo().get().mediaData().get();
    }

    /**
     * The stream URL is built from the id and carries the given token; the other stream fields are
     * null or zero.
     */
    private static AudioPlayDirective.AudioItem item(String id, String token) {
        return new AudioPlayDirective.AudioItem(id, new AudioPlayDirective.Stream(null,
                "https://media.example/" + id, token, null, 0, null, new AudioPlayDirective.ProgressReport(0, 0)));
    }
}
