package com.amazon.alexa.sdl.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.amazon.alexa.sdl.SdlNotificationId;
import com.amazon.alexa.sdl.testing.FreshProcess;
import com.amazon.alexa.sdl.vox.VoiceTestCase;
import com.smartdevicelink.proxy.rpc.AddCommand;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.headunit.HeadUnit;
import standin.voice.StandInDirective;

/**
 * The media scene and the menu entries that lead to it and back home, with a song that the voice
 * service's answer plays.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MediaSceneTest extends VoiceTestCase {

    private static final String SONG_URL = "https://media.example/song.mp3";
    private static final int SONG_MS = 5000;

    /**
     * A synchronized list, and song() holds its lock while iterating, so players added by the
     * create listener do not disturb a search in progress.
     */
    private final List<MediaPlayer> mPlayers = Collections.synchronizedList(new ArrayList<MediaPlayer>());

    @Override
    protected void beforeAppStart() throws Exception {
        // Clears the process-wide singletons before the parent's setup, so the app starts as it
        // would in a new process.
        FreshProcess.clearSingletons();
        super.beforeAppStart();
        // The song's source reports SONG_MS of media and every other source 300 ms, both with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(
                DataSource.toDataSource(SONG_URL).equals(dataSource) ? SONG_MS : 300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
    }

    @After
    public void forgetPlayers() {
        ShadowMediaPlayer.setCreateListener(null);
    }

    /**
     * Returns the first created player whose data source is SONG_URL, or null until one exists,
     * which lets runUntil wait on it.
     */
    private MediaPlayer song() {
        synchronized (mPlayers) {
            for (MediaPlayer player : mPlayers) {
                if (DataSource.toDataSource(SONG_URL).equals(shadowOf(player).getDataSource())) {
                    return player;
                }
            }
        }
        return null;
    }

    private static AddCommand command(HeadUnit headUnit, SdlNotificationId id) {
        // Commands are keyed by the raw value of the notification id.
        return headUnit.getCommands().get(id.toRawValue());
    }

    @Test
    public void nowPlayingAndHomeMenuEntriesSwitchScenesUntilTheSongEnds() throws Exception {
        HeadUnit headUnit = inTheCar(true);
        // The queued directives answer the next voice request: play the song, then show the player
        // info with the title Song.
        mVoice.queueDirective(StandInDirective.play("REPLACE_ALL", "item-1", "token-1", SONG_URL));
        mVoice.queueDirective(StandInDirective.renderPlayerInfo("item-1", "Song", "Artist", "Album", null,
                "Provider", "https://media.example/logo.png", SONG_MS));
        headUnit.setAudioPassThruPcm(pcm(1500, 800, 1200));
        headUnit.pressSoftButton(PTT_BUTTON);
        // Waits up to 15 seconds for the song's player, then for it to play, then for its title to
        // reach the first main field.
        MediaPlayer song = runUntil(this::song, 15000);
        runUntil(song::isPlaying, 5000);
        runUntil(() -> "Song".equals(headUnit.getMainField(1)), 5000);

        assertEquals("MEDIA", headUnit.getLayout());
        // Home, Now Playing, then Things to Try.
        assertEquals(Integer.valueOf(0), command(headUnit, SdlNotificationId.NAVIGATE_TO_HOME).getMenuParams().getPosition());
        assertEquals("Now Playing", command(headUnit, SdlNotificationId.NAVIGATE_TO_MEDIA).getMenuParams().getMenuName());
        assertEquals(Integer.valueOf(1), command(headUnit, SdlNotificationId.NAVIGATE_TO_MEDIA).getMenuParams().getPosition());
        assertEquals(Integer.valueOf(2), headUnit.getSubMenus()
                .get(SdlNotificationId.NAVIGATE_TO_THINGS_TO_TRY.toRawValue()).getPosition());

        // selectCommand reports whether the command exists; Home switches to the home layout and
        // graphic.
        assertTrue(headUnit.selectCommand(SdlNotificationId.NAVIGATE_TO_HOME.toRawValue()));
        idle();
        assertEquals("TEXTBUTTONS_WITH_GRAPHIC", headUnit.getLayout());
        assertEquals("HomeSceneTTT", headUnit.getGraphic());

        // Now Playing brings back the media layout with the same title.
        assertTrue(headUnit.selectCommand(SdlNotificationId.NAVIGATE_TO_MEDIA.toRawValue()));
        idle();
        assertEquals("MEDIA", headUnit.getLayout());
        assertEquals("Song", headUnit.getMainField(1));

        // The song ends; ten seconds later the home scene is back and Now Playing is gone.
        runUntil(() -> !song.isPlaying(), SONG_MS + 5000);
        // One second after the end the media scene still shows; the ten-second wait then brings
        // home back and removes the Now Playing command.
        pass(1000);
        assertEquals("MEDIA", headUnit.getLayout());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("TEXTBUTTONS_WITH_GRAPHIC", headUnit.getLayout());
        assertFalse(headUnit.getCommands().containsKey(SdlNotificationId.NAVIGATE_TO_MEDIA.toRawValue()));
    }
}
