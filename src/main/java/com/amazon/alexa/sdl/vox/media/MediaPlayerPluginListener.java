/*
 * Keeps SdlMediaController in step with the audio player and with render-player-info events. Each
 * player callback (started, paused, ended, failed) and each render-player-info callback writes one
 * entry to ActiveMediaTrackRegister, holding item id, playback state, media data and position.
 * Most of these then call updateNowPlaying, which reads the entry back and tells the controller
 * the item is playing, paused or stopped. Media data arrives through onRenderPlayerInfo and is
 * kept in MediaDataCache by item id, so a later start or pause of the same item can find it. Ids
 * containing AUDIBLE_IN_AUDIO_ITEM_ID get placeholder data, and ids containing
 * KINDLE_IN_AUDIO_ITEM_ID get looked-up data cut down to a play/pause control.
 */
package com.amazon.alexa.sdl.vox.media;

import com.amazon.alexa.sdl.ButtonPressedState;
import com.amazon.alexa.sdl.data.SdlMediaData;
import com.amazon.alexa.sdl.media.ActiveMediaTrackRegister;
import com.amazon.alexa.sdl.media.MediaDataCache;
import com.amazon.alexa.sdl.media.MediaPlaybackControlNames;
import com.amazon.alexa.sdl.media.SdlMediaController;
import com.amazon.alexa.sdl.media.state.MediaState;
import com.amazon.alexa.sdl.vox.RenderPlayerInfoPlugin;
import com.amazon.alexa.voice.core.AudioPlayer;
import com.amazon.alexa.voice.core.processor.superbowl.directives.AudioPlayDirective;
import com.amazon.alexa.voice.superbowl.plugins.AudioPlayerPlugin;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Handles the MediaPlayer portion of the Alexa Media Player experience
 */
public class MediaPlayerPluginListener implements AudioPlayerPlugin.AudioPlayerListener, RenderPlayerInfoPlugin.RenderPlayerInfoListener {

    private static final String TAG = MediaPlayerPluginListener.class.getSimpleName();

    /**
     * Start position for items with no positive stored or player position, and the position stored
     * with NOT_PLAYING entries.
     */
    private static final long TIME_IN_MS_ZERO = 0L;
    private static final String KINDLE_IN_AUDIO_ITEM_ID = "ebotts_audio_resource_group_id"; //This is an in audio item ID for Kindle
    private static final String AUDIBLE_IN_AUDIO_ITEM_ID = "AudibleClientId"; //This is an in audio item ID for Audible
    private static final String KINDLE_TITLE = "Playing eBook";
    private static final String AUDIBLE_TITLE = "Playing Audible";

    private final SdlMediaController          mMediaController;
    private final AudioPlayer mAudioPlayer;
    private final ActiveMediaTrackRegister mActiveMediaTrackRegister;
    private final MediaDataCache mMediaDataCache;
    private final ButtonPressedState mButtonPressedState;

    public MediaPlayerPluginListener(MediaDataCache mediaDataCache,
                                     ActiveMediaTrackRegister activeMediaTrackRegister,
                                     SdlMediaController mediaController,
                                     AudioPlayer audioPlayer,
                                     ButtonPressedState buttonPressedState) {
        // All five collaborators are required. A null one makes construction fail with a
        // NullPointerException.
        mMediaDataCache = Preconditions.checkNotNull(mediaDataCache);
        mActiveMediaTrackRegister = Preconditions.checkNotNull(activeMediaTrackRegister);
        mMediaController = Preconditions.checkNotNull(mediaController);
        mAudioPlayer = Preconditions.checkNotNull(audioPlayer);
        mButtonPressedState = Preconditions.checkNotNull(buttonPressedState);
    }

    /**
     * Placeholder data with only the play/pause control, the given title, and empty provider and
     * album. The result is always present.
     */
    private Optional<SdlMediaData> getBlankMediaDataForAudibleAndKindle(String title) {
        List<MediaPlaybackControlNames> playbackControls = ImmutableList.of(MediaPlaybackControlNames.PLAY_PAUSE);
        return Optional.of(SdlMediaData.builder()
                .playbackControls(playbackControls)
                .provider("")
                .title(title)
                .album("")
                .build());
    }

    /**
     * Uses active-track data only when the active track is this item; otherwise it tries the cache
     * by item id, then by stream token. A hit is rebuilt field by field with only the play/pause
     * control and written back to the cache under the item id, so the next lookup by id finds it.
     * A miss gives the KINDLE_TITLE placeholder.
     */
    private Optional<SdlMediaData> getMediaDataForKindle(AudioPlayDirective.AudioItem audioItem) {
        List<MediaPlaybackControlNames> playbackControls = ImmutableList.of(MediaPlaybackControlNames.PLAY_PAUSE);
        Optional<SdlMediaData> mediaData;

        Optional<ActiveMediaTrackRegister.ActiveMediaTrackInfo> activeTrackInfo = mActiveMediaTrackRegister.getActiveTrackInfo();
        // This can return another item's data, because getSdlMediaData does not compare ids. The
        // check below replaces it in that case.
        mediaData = getSdlMediaData(audioItem.getId(), activeTrackInfo);

        //Fall back to the cache when the active track is not this item.
        if (!activeTrackInfo.isPresent() || !Objects.equal(activeTrackInfo.get().audioItemId(), audioItem.getId())) {
            mediaData = mMediaDataCache.get(audioItem.getId());
            // The stream token is a second cache key, tried only when the id lookup misses and the
            // item has a stream.
            if (!mediaData.isPresent() && audioItem.getStream() != null) {
                mediaData = mMediaDataCache.get(audioItem.getStream().getToken());
            }
        }

        if (mediaData.isPresent()) {
            SdlMediaData.Builder updatedMediaDataBuilder = SdlMediaData.builder()
                    .playbackControls(playbackControls);
            if (mediaData.get().getMediaTitle().isPresent()) {
                updatedMediaDataBuilder.title(mediaData.get().getMediaTitle().get());
            }
            if (mediaData.get().getMediaImageUrl().isPresent()) {
                updatedMediaDataBuilder.imageUrl(mediaData.get().getMediaImageUrl().get());
            }
            if (mediaData.get().getMediaArtist().isPresent()) {
                updatedMediaDataBuilder.artist(mediaData.get().getMediaArtist().get());
            }
            if (mediaData.get().getMediaProvider().isPresent()) {
                updatedMediaDataBuilder.provider(mediaData.get().getMediaProvider().get());
            }
            // The header field is shown as the album.
            if (mediaData.get().getMediaHeader().isPresent()) {
                updatedMediaDataBuilder.album(mediaData.get().getMediaHeader().get());
            }
            Optional<SdlMediaData> updatedMediaData = Optional.of(updatedMediaDataBuilder.build());
            mMediaDataCache.put(audioItem.getId(), updatedMediaData.get());
            return updatedMediaData;
        }
        return getBlankMediaDataForAudibleAndKindle(KINDLE_TITLE);
    }

    /**
     * Returns the media data of the active track if there is one, otherwise the cached media data
     * for the given audio item.
     */
    private Optional<SdlMediaData> getSdlMediaData(String audioItemId, Optional<ActiveMediaTrackRegister.ActiveMediaTrackInfo> activeTrackInfo) {
        // A present track info wins even when its media data is absent, and the cache is not
        // consulted then. Its id is not compared with audioItemId, so callers that need the item's
        // own data pass absent unless the item is active.
        if (activeTrackInfo.isPresent()) {
            return activeTrackInfo.get().mediaData();
        }
        return mMediaDataCache.get(audioItemId);
    }

    private void logAudioPlayerStatus() {
        mAudioPlayer.isIdle();
        mAudioPlayer.isPlaying();
        mAudioPlayer.isPaused();
        mAudioPlayer.isEnded();
    }

    /**
     * Checks the aggregate state of the AudioPlayer and AlexaActiveTrackInfo to notify SDL of state change
     */
    private void updateNowPlaying(String audioItemId) {
        // An item that is not the active one can only stop the controller, whatever its own state.
        if (!mActiveMediaTrackRegister.isAudioItemActive(audioItemId)) {
            mMediaController.mediaStopped();
            return;
        }
        ActiveMediaTrackRegister.ActiveMediaTrackInfo info = mActiveMediaTrackRegister.getActiveTrackInfo().get();
        // With no media data, nothing is sent and the controller keeps its previous state.
        if (!info.mediaData().isPresent()) {
            return;
        }
        MediaState.PlaybackState newPlaybackState = info.playbackState();
        // Only PLAYING and PAUSED have their own controller calls. NOT_PLAYING, which
        // onRenderPlayerInfo stores for items that were not active, falls to the default and
        // stops.
        switch(newPlaybackState) {
            case PLAYING:
                mMediaController.mediaPlaying(audioItemId);
                break;
            case PAUSED:
                mMediaController.mediaPaused(audioItemId);
                break;
            default:
                // Unhandled playback state
                mMediaController.mediaStopped();
                break;
        }
    }

    @Override
    public void onAudioPlaybackEnded(AudioPlayDirective.AudioItem audioItem) {
        audioItem.getId();
        logAudioPlayerStatus();

        // If the player reports paused when this callback arrives, it is handled as a pause,
        // keeping the register entry and recording the position. Any other status clears the
        // register and stops the controller.
        final boolean isPaused = mAudioPlayer.isPaused();
        final boolean isEnded = mAudioPlayer.isEnded();

        if (isPaused) {
            onAudioPlaybackPaused(audioItem);
        } else if (isEnded) {
            mActiveMediaTrackRegister.clearActiveTrackInfo();
            mMediaController.mediaStopped();
        } else {
            mActiveMediaTrackRegister.clearActiveTrackInfo();
            mMediaController.mediaStopped();
        }
    }

    @Override
    public void onAudioPlaybackFailed(AudioPlayDirective.AudioItem audioItem, Throwable reason) {
        audioItem.getId();

        // Failures take the same path as an end, and the reason is not used.
        onAudioPlaybackEnded(audioItem);
    }

    /**
     * Stores the player's position so a later start of the same item can resume from it. The
     * register's media data is kept only when it is this item's.
     */
    @Override
    public void onAudioPlaybackPaused(AudioPlayDirective.AudioItem audioItem) {
        String itemId = audioItem.getId();
        // Register data is used only if this item is active; otherwise the cache is read by id,
        // which may leave the data absent.
        Optional<SdlMediaData> mediaData = getSdlMediaData(itemId,
                mActiveMediaTrackRegister.isAudioItemActive(itemId)
                        ? mActiveMediaTrackRegister.getActiveTrackInfo()
                        : Optional.<ActiveMediaTrackRegister.ActiveMediaTrackInfo>absent());

        // The position comes from the player at pause time, not from the register.
        Optional<Long> currentPlaybackPosition = Optional.of(mAudioPlayer.getCurrentPosition());
        mActiveMediaTrackRegister.setActiveTrackInfo(itemId, MediaState.PlaybackState.PAUSED, mediaData, currentPlaybackPosition);

        // If the stored media data is absent, updateNowPlaying sends nothing for this pause.
        updateNowPlaying(itemId);
    }

    @Override
    public void onAudioPlaybackStarted(AudioPlayDirective.AudioItem audioItem) {
        String itemId = audioItem.getId();
        // Starts at 0 and is replaced only by a positive stored or player position.
        Optional<Long> currentPlaybackPosition = Optional.of(TIME_IN_MS_ZERO);

        Optional<ActiveMediaTrackRegister.ActiveMediaTrackInfo> alexaActiveTrackInfo = Optional.absent();

        //Forcefully stop the metadata session for daily briefing prompts
        if(itemId.contains("DailyBriefingPrompt")){
            // For ids containing DailyBriefingPrompt, a pause and then a stop end the controller's
            // current session before the rest of this method runs. updateNowPlaying below may
            // still report playing.
            mMediaController.mediaPaused(itemId);
            mMediaController.mediaStopped();
        }

        if (mActiveMediaTrackRegister.isAudioItemActive(itemId)) {
            alexaActiveTrackInfo = mActiveMediaTrackRegister.getActiveTrackInfo();
            // Zero counts as no position in both checks. Example: a stored 0 with the player at
            // 42000 resumes from 42000, while an absent stored value with the player at 0 keeps 0.
            Optional<Long> activeMediaCurrentPlayback = alexaActiveTrackInfo.get().currentPlaybackPosition();
            // Prefer the stored position, else the player's current position
            if (activeMediaCurrentPlayback.isPresent() && activeMediaCurrentPlayback.get() > 0) {
                currentPlaybackPosition = activeMediaCurrentPlayback;
            } else if (mAudioPlayer.getCurrentPosition() > 0) {
                currentPlaybackPosition = Optional.of(mAudioPlayer.getCurrentPosition());
            }
        }

        // Register data if this item is active, else the cache entry for its id.
        Optional<SdlMediaData> mediaData = getSdlMediaData(itemId, alexaActiveTrackInfo);

        //For Kindle or Audible streams, the media data is built on the fly with an eBook or Audible title
        if (itemId.contains(AUDIBLE_IN_AUDIO_ITEM_ID)) {
            // AUDIBLE_IN_AUDIO_ITEM_ID is checked first, so an id containing both markers gets the
            // AUDIBLE_TITLE placeholder and any looked-up data is discarded.
            mediaData = getBlankMediaDataForAudibleAndKindle(AUDIBLE_TITLE);
        } else if (itemId.contains(KINDLE_IN_AUDIO_ITEM_ID)){
            mediaData = getMediaDataForKindle(audioItem);
            }

        // The register entry is written before updateNowPlaying, which reads it back.
        mActiveMediaTrackRegister.setActiveTrackInfo(itemId, MediaState.PlaybackState.PLAYING, mediaData, currentPlaybackPosition);
        updateNowPlaying(itemId);

       //Set media button pressed state to false here.
        mButtonPressedState.setButtonNotPressed();
    }

    @Override
    public void onRenderPlayerInfo(SdlMediaData mediaData, String audioItemId) {
        // Clear the cache for flash briefing prompts
        if (audioItemId.contains("DailyBriefingPrompt.")) {
            // The match here includes the trailing dot, unlike onAudioPlaybackStarted. Matching
            // ids skip the register and the controller entirely.
            mMediaDataCache.clear();
            return;
        }
        // Cached before the register update, so later starts and pauses of this item can find the
        // data even if the item is not active now.
        mMediaDataCache.put(audioItemId, mediaData);

        if (mActiveMediaTrackRegister.isAudioItemActive(audioItemId)) {
            // The item id and playback state are carried over from the current entry; only the
            // media data, and the position while playing, are replaced.
            ActiveMediaTrackRegister.ActiveMediaTrackInfo info = mActiveMediaTrackRegister.getActiveTrackInfo().get();

            // While playing, the player's live position is captured. Otherwise the stored position
            // is kept and the player is not asked.
            if(info.playbackState() == MediaState.PlaybackState.PLAYING) {
                mActiveMediaTrackRegister.setActiveTrackInfo(info.audioItemId(), info.playbackState(), Optional.of(mediaData), Optional.of(mAudioPlayer.getCurrentPosition()));
            } else {
                mActiveMediaTrackRegister.setActiveTrackInfo(info.audioItemId(), info.playbackState(), Optional.of(mediaData), info.currentPlaybackPosition());
            }

        } else {
            // Not the active item: store its media data as not playing
            mActiveMediaTrackRegister.setActiveTrackInfo(audioItemId, MediaState.PlaybackState.NOT_PLAYING, Optional.of(mediaData), Optional.of(TIME_IN_MS_ZERO));
        }

        // For an item stored as NOT_PLAYING, updateNowPlaying has no playing or paused call to
        // make.
        updateNowPlaying(audioItemId);
    }

    @Override
    public void onAudioItemDropped(AudioPlayDirective.AudioItem audioItem) {
        // NO-OP
    }

    @Override
    public void onAudioItemEnqueued(AudioPlayDirective.AudioItem audioItem) {
        // NO-OP
    }

    @Override
    public void onAudioItemTaken(AudioPlayDirective.AudioItem audioItem) {
        // NO-OP
    }

}
