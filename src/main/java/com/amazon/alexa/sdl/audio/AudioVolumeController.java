package com.amazon.alexa.sdl.audio;

import android.media.AudioManager;

import com.google.common.base.Preconditions;

/**
 * Raises the phone's music volume so the app's audio can be heard through the car. The volume is
 * only ever raised, never lowered.
 */
public class AudioVolumeController {
    private static final String TAG = AudioVolumeController.class.getSimpleName();

    private final AudioManager mAudioManager;

    /**
     * @param audioManager the phone's audio manager.
     */
    public AudioVolumeController(AudioManager audioManager) {
        mAudioManager = Preconditions.checkNotNull(audioManager);
    }

    /**
     * Raises the music volume to its maximum.
     */
    public void raiseVolumeMax() {
        raiseVolumeTo(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Raises the music volume to a fraction of its maximum, if it is lower.
     *
     * @param fraction the fraction of the maximum, e.g. 0.65.
     */
    public void raiseVolumeToPercent(float fraction) {
        raiseVolumeTo(Math.round(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * fraction));
    }

    private void raiseVolumeTo(int volume) {
        if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < volume) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
    }
}
