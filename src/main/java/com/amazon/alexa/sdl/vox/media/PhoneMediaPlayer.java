/*
 * Plays one audio item at a time on the phone, with a fresh MediaPlayer for each play call. A play
 * releases the previous player, sets the source to either the stream URL or a cache file written
 * from attached audio, and prepares asynchronously. The prepared, completion and error listeners
 * then move the shared state and report to the callback. All public methods and the listeners
 * synchronize on this instance, and each listener ignores events from a player that is no longer
 * the current one.
 */
package com.amazon.alexa.sdl.vox.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

import com.amazon.alexa.voice.core.AudioSource;
import com.amazon.alexa.voice.core.processor.superbowl.directives.AudioPlayDirective;
import com.amazon.alexa.voice.superbowl.plugins.AudioPlayerPlugin;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Plays AudioPlayer streams on the phone with {@link MediaPlayer}: a stream URL is played as it is,
 * attached audio is first written to a file in the cache directory.
 */
public class PhoneMediaPlayer implements AudioPlayerPlugin.Player {
    private static final String TAG = PhoneMediaPlayer.class.getSimpleName();
    private static final String ATTACHED_AUDIO_FILE = "attached-media";

    /**
     * PREPARING counts as idle; ENDED lasts until the next play or stop.
     */
    private enum State { IDLE, PREPARING, PLAYING, PAUSED, ENDED }

    private final Context mContext;
    private MediaPlayer mMediaPlayer;
    private State mState = State.IDLE;
    /**
     * Position reported while not playing: it starts at the stream offset and is updated on pause,
     * stop, completion and each getCurrentPosition while playing.
     */
    private long mLastPositionMs;

    /**
     * @param context used for the cache directory
     */
    public PhoneMediaPlayer(Context context) {
        mContext = Preconditions.checkNotNull(context);
    }

    @Override
    public synchronized void play(AudioPlayDirective.AudioItem audioItem,
                                  final AudioPlayerPlugin.PlayerCallback callback) {
        // Releasing first keeps at most one MediaPlayer alive; listeners of the old player then
        // fail the identity check and return.
        release();
        final AudioPlayDirective.Stream stream = audioItem.getStream();
        final MediaPlayer mediaPlayer = new MediaPlayer();
        mMediaPlayer = mediaPlayer;
        mState = State.PREPARING;
        // Until preparation finishes, getCurrentPosition reports the requested offset, e.g. 30000
        // for a stream starting 30 s in.
        mLastPositionMs = stream.getOffsetInMilliseconds();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        mediaPlayer.setOnPreparedListener(mp -> {
            synchronized (PhoneMediaPlayer.this) {
                if (mMediaPlayer != mp) {
                    return;
                }
                if (stream.getOffsetInMilliseconds() > 0) {
                    // The long offset is cast to int, the type seekTo takes.
                    mp.seekTo((int) stream.getOffsetInMilliseconds());
                }
                mp.start();
                mState = State.PLAYING;
            }
            // The callback runs after the synchronized block, so the player's lock is not held
            // while callback code runs.
            callback.onStarted();
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            synchronized (PhoneMediaPlayer.this) {
                if (mMediaPlayer != mp) {
                    return;
                }
                // At completion the position becomes the item's full duration.
                mLastPositionMs = mp.getDuration();
                mState = State.ENDED;
            }
            callback.onCompleted();
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            synchronized (PhoneMediaPlayer.this) {
                if (mMediaPlayer != mp) {
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
                release();
            }
            callback.onFailed(new IOException("MediaPlayer error " + what + "/" + extra));
            return true;
        });
        try {
            if (stream.hasAttachedAudio()) {
                mediaPlayer.setDataSource(writeToCache(stream.getAudioSource()).getAbsolutePath());
            } else {
                mediaPlayer.setDataSource(stream.getUrl());
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot play " + audioItem.getId(), e);
            release();
            callback.onFailed(e);
        }
    }

    @Override
    public synchronized void pause() {
        // Pausing in any other state, including PREPARING, is ignored.
        if (mState == State.PLAYING) {
            mLastPositionMs = mMediaPlayer.getCurrentPosition();
            mMediaPlayer.pause();
            mState = State.PAUSED;
        }
    }

    @Override
    public synchronized void resume() {
        if (mState == State.PAUSED) {
            mMediaPlayer.start();
            mState = State.PLAYING;
        }
    }

    @Override
    public synchronized void stop() {
        if (mState == State.PLAYING || mState == State.PAUSED) {
            mLastPositionMs = mMediaPlayer.getCurrentPosition();
        }
        release();
    }

    @Override
    public synchronized boolean isIdle() {
        // A player still preparing reports idle, not playing.
        return mState == State.IDLE || mState == State.PREPARING;
    }

    @Override
    public synchronized boolean isPlaying() {
        return mState == State.PLAYING;
    }

    @Override
    public synchronized boolean isPaused() {
        return mState == State.PAUSED;
    }

    @Override
    public synchronized boolean isEnded() {
        return mState == State.ENDED;
    }

    /**
     * @return the position in the current or last item, in milliseconds
     */
    @Override
    public synchronized long getCurrentPosition() {
        // The live player is queried only while playing; in every other state the saved position
        // is returned.
        if (mState == State.PLAYING) {
            mLastPositionMs = mMediaPlayer.getCurrentPosition();
        }
        return mLastPositionMs;
    }

    private void release() {
        // With no player there is nothing to release, but the state is still reset to IDLE.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mState = State.IDLE;
    }

    private File writeToCache(AudioSource audioSource) throws IOException {
        // Every attached item goes to the same file name, overwriting the previous item's audio.
        final File file = new File(mContext.getCacheDir(), ATTACHED_AUDIO_FILE);
        final byte[] buffer = new byte[8192];
        try (OutputStream out = new FileOutputStream(file)) {
            int read;
            // A read of 0 writes nothing and loops again; only a negative result ends the copy.
            while ((read = audioSource.read(buffer, 0, buffer.length)) >= 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            // The source is closed whether the copy completes or throws.
            audioSource.close();
        }
        return file;
    }
}
