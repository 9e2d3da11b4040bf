/*
 * Holds one process-wide record of the current track: its audio item id, playback state, optional
 * media data and optional playback position. setActiveTrackInfo replaces the whole record with a
 * new ActiveMediaTrackInfo, clearActiveTrackInfo empties it, and isAudioItemActive compares an id
 * against the stored one. getInstance creates the register lazily, and the package-private
 * constructor lets tests build separate registers.
 */
package com.amazon.alexa.sdl.media;

import android.support.annotation.VisibleForTesting;

import com.amazon.alexa.sdl.data.SdlMediaData;
import com.amazon.alexa.sdl.media.state.MediaState;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 *
 * Simple holder of the current track information. Visible for testing.
 */
public class ActiveMediaTrackRegister {
    private static final String TAG = ActiveMediaTrackRegister.class
            .getSimpleName();

    private static Optional<ActiveMediaTrackRegister> singleton = Optional.absent();
    /**
     * Absent means no track is active; isAudioItemActive then returns false for any id.
     */
    private Optional<ActiveMediaTrackInfo> mActiveTrackInfo = Optional.absent();

    public static ActiveMediaTrackRegister getInstance() {
        if (!singleton.isPresent()) {
            // The lock is the ActiveMediaTrackInfo class object; the second presence check inside
            // it ensures only one register is created by threads that all passed the first check.
            synchronized (ActiveMediaTrackInfo.class) {
                if (!singleton.isPresent()) {
                    singleton = Optional.of(new ActiveMediaTrackRegister());
                }
            }
        }
        return singleton.get();
    }

    public void clearActiveTrackInfo() {
        mActiveTrackInfo = Optional.absent();
    }

    public Optional<ActiveMediaTrackInfo> getActiveTrackInfo() {
        return mActiveTrackInfo;
    }

    /**
     * Check if audioItemId matches itemId of the ActiveMediaTrackInfo
     */
    public boolean isAudioItemActive(String audioItemId) {
        // The stored id is non-null by construction, so a null argument gives false rather than an
        // exception; e.g. stored "a1" and argument "a1" gives true, and after clearActiveTrackInfo
        // gives false.
        return mActiveTrackInfo.isPresent() && mActiveTrackInfo.get().audioItemId().equals(audioItemId);
    }

    public void setActiveTrackInfo(String audioItemId, MediaState.PlaybackState playbackState,
                                    Optional<SdlMediaData> sdlMediaData, Optional<Long> currentPlaybackPositionInMs) {
        // Replaces rather than merges, so fields not passed again are lost; a null argument throws
        // from the constructor checks and leaves the previous record in place.
        mActiveTrackInfo = Optional.of(new ActiveMediaTrackInfo(
                audioItemId,
                playbackState,
                sdlMediaData,
                currentPlaybackPositionInMs));
    }

    @VisibleForTesting
    ActiveMediaTrackRegister() {
    }

    /**
     * Each field is final and assigned once, so a record never changes after construction; updates
     * happen by swapping records in the register.
     */
    public static class ActiveMediaTrackInfo {
        public String audioItemId() {
            return mAudioItemId;
        }

        public Optional<Long> currentPlaybackPosition() {
            return mCurrentPlaybackPosition;
        }

        public Optional<SdlMediaData> mediaData() {
            return mSdlMediaData;
        }

        public MediaState.PlaybackState playbackState() {
            return mPlaybackState;
        }

        public ActiveMediaTrackInfo(String audioItemId, MediaState.PlaybackState playbackState,
                                    Optional<SdlMediaData> sdlMediaData, Optional<Long> currentPlaybackPosition) {
            // Every argument is null-checked, so absent media data or position must be passed as
            // Optional.absent(), not null.
            this.mAudioItemId = Preconditions.checkNotNull(audioItemId);
            this.mPlaybackState = Preconditions.checkNotNull(playbackState);
            this.mSdlMediaData = Preconditions.checkNotNull(sdlMediaData);
            this.mCurrentPlaybackPosition = Preconditions.checkNotNull(currentPlaybackPosition);
        }

        private final String mAudioItemId;
        private final MediaState.PlaybackState mPlaybackState;
        private final Optional<SdlMediaData> mSdlMediaData;
        private final Optional<Long> mCurrentPlaybackPosition;

        public ActiveMediaTrackInfo(String audioItemId, MediaState.PlaybackState playbackState) {
            // For when only the id and state are known; media data and position are both absent.
            this(audioItemId, playbackState, Optional.<SdlMediaData>absent(), Optional.<Long>absent());
        }
    }

}
