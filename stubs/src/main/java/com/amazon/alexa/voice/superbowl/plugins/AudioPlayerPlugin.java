/*
 * Stand-in for the voice SDK's audio player plugin (com.amazon.alexa.voice.superbowl.plugins, not
 * served). It handles AudioPlayer.Play and AudioPlayer.ClearQueue with a play queue, drives a Player
 * (the app's phone media player) through it, tells its listener about each item, sends PlaybackFailed
 * and PlaybackQueueCleared back to the service and gives the AudioPlayer.PlaybackState context.
 */
package com.amazon.alexa.voice.superbowl.plugins;

import com.amazon.alexa.voice.core.AudioPlayer;
import com.amazon.alexa.voice.core.Consumable;
import com.amazon.alexa.voice.core.Directive;
import com.amazon.alexa.voice.core.VoiceResponder;
import com.amazon.alexa.voice.core.processor.superbowl.context.AudioPlaybackContext;
import com.amazon.alexa.voice.core.processor.superbowl.context.AudioPlaybackState;
import com.amazon.alexa.voice.core.processor.superbowl.context.AudioPlayerState;
import com.amazon.alexa.voice.core.processor.superbowl.directives.AudioClearQueueDirective;
import com.amazon.alexa.voice.core.processor.superbowl.directives.AudioPlayDirective;
import com.amazon.alexa.voice.core.processor.superbowl.events.AudioPlaybackFailedEvent;
import com.amazon.alexa.voice.core.processor.superbowl.events.AudioPlaybackQueueClearedEvent;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Plays AudioPlayer.Play items in order.
 */
public class AudioPlayerPlugin implements VoiceResponder {

    /**
     * Hears what happens to the audio items.
     */
    public interface AudioPlayerListener {
        /** @param audioItem the item that started (or resumed) playing */
        void onAudioPlaybackStarted(AudioPlayDirective.AudioItem audioItem);

        /** @param audioItem the item that was paused */
        void onAudioPlaybackPaused(AudioPlayDirective.AudioItem audioItem);

        /** @param audioItem the item that ended or was stopped */
        void onAudioPlaybackEnded(AudioPlayDirective.AudioItem audioItem);

        /**
         * @param audioItem the item that could not be played
         * @param throwable why
         */
        void onAudioPlaybackFailed(AudioPlayDirective.AudioItem audioItem, Throwable throwable);

        /** @param audioItem the item added to the queue */
        void onAudioItemEnqueued(AudioPlayDirective.AudioItem audioItem);

        /** @param audioItem the item taken from the queue to be played */
        void onAudioItemTaken(AudioPlayDirective.AudioItem audioItem);

        /** @param audioItem the item removed from the queue unplayed */
        void onAudioItemDropped(AudioPlayDirective.AudioItem audioItem);
    }

    /**
     * What the plugin needs from a media player.
     */
    public interface Player extends AudioPlayer {
        /**
         * Starts playing the item's stream from its offset; results go to the callback.
         *
         * @param audioItem the item
         * @param callback hears started, ended and failed
         */
        void play(AudioPlayDirective.AudioItem audioItem, PlayerCallback callback);

        /** Pauses; does nothing unless playing. */
        void pause();

        /** Resumes; does nothing unless paused. */
        void resume();

        /** Stops and forgets the item. */
        void stop();
    }

    /**
     * Reports from the player about the item it was given.
     */
    public interface PlayerCallback {
        /** Playback started. */
        void onStarted();

        /** Playback reached the end of the stream. */
        void onCompleted();

        /**
         * Playback failed.
         *
         * @param throwable why
         */
        void onFailed(Throwable throwable);
    }

    private final AudioPlayerListener mListener;
    private final Player mPlayer;
    private final EventSender mEventSender;
    private final Deque<AudioPlayDirective.AudioItem> mQueue = new ArrayDeque<>();
    private AudioPlayDirective.AudioItem mCurrent;
    private boolean mPausedByFocus;

    /**
     * @param listener hears about items
     * @param player plays them
     * @param eventSender sends playback events
     */
    public AudioPlayerPlugin(AudioPlayerListener listener, Player player, EventSender eventSender) {
        mListener = listener;
        mPlayer = player;
        mEventSender = eventSender;
    }

    /**
     * Handles AudioPlayer.Play and AudioPlayer.ClearQueue; other directives are rejected.
     */
    @Override
    public void respond(Consumable<Directive> consumable) {
        final Directive directive = consumable.get();
        if (directive instanceof AudioPlayDirective) {
            handlePlay((AudioPlayDirective) directive);
        } else if (directive instanceof AudioClearQueueDirective) {
            handleClearQueue((AudioClearQueueDirective) directive);
        } else {
            consumable.reject(new IllegalArgumentException("Not an AudioPlayer directive: " + directive));
            return;
        }
        consumable.accept();
    }

    private synchronized void handlePlay(AudioPlayDirective directive) {
        switch (directive.getPlayBehavior()) {
            case REPLACE_ALL:
                dropQueue();
                stopCurrent();
                break;
            case REPLACE_ENQUEUED:
                dropQueue();
                break;
            default:
                break;
        }
        mQueue.addLast(directive.getAudioItem());
        mListener.onAudioItemEnqueued(directive.getAudioItem());
        if (mCurrent == null) {
            playNext();
        }
    }

    private synchronized void handleClearQueue(AudioClearQueueDirective directive) {
        dropQueue();
        if (directive.getClearBehavior() == AudioClearQueueDirective.ClearBehavior.CLEAR_ALL) {
            stopCurrent();
        }
        mEventSender.sendEvent(new AudioPlaybackQueueClearedEvent.Builder().build());
    }

    /**
     * Pauses the item playing, e.g. on a pause button.
     */
    public synchronized void pause() {
        if (mCurrent != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            mListener.onAudioPlaybackPaused(mCurrent);
        }
    }

    /**
     * Resumes the paused item, e.g. on a play button.
     */
    public synchronized void resume() {
        if (mCurrent != null && mPlayer.isPaused()) {
            mPausedByFocus = false;
            mPlayer.resume();
            mListener.onAudioPlaybackStarted(mCurrent);
        }
    }

    /**
     * Lets the media yield while another audio source has focus, and come back when it is given
     * back (only if it was playing when focus went).
     *
     * @param hasFocus false while something else is heard
     */
    public synchronized void setFocus(boolean hasFocus) {
        if (!hasFocus) {
            if (mCurrent != null && mPlayer.isPlaying()) {
                pause();
                mPausedByFocus = true;
            }
        } else if (mPausedByFocus) {
            resume();
        }
    }

    /**
     * Stops the item playing and clears the queue.
     */
    public synchronized void stop() {
        dropQueue();
        stopCurrent();
    }

    /**
     * @return the AudioPlayer.PlaybackState context of the item playing or last played
     */
    public synchronized AudioPlaybackContext getContext() {
        final AudioPlayerState activity;
        if (mPlayer.isPlaying()) {
            activity = AudioPlayerState.PLAYING;
        } else if (mPlayer.isPaused()) {
            activity = AudioPlayerState.PAUSED;
        } else if (mPlayer.isEnded()) {
            activity = AudioPlayerState.FINISHED;
        } else {
            activity = AudioPlayerState.IDLE;
        }
        return new AudioPlaybackContext.Builder()
                .token(mCurrent == null ? "" : mCurrent.getStream().getToken())
                .offset(Math.max(0, mPlayer.getCurrentPosition()))
                .playerActivity(activity)
                .build();
    }

    private void dropQueue() {
        while (!mQueue.isEmpty()) {
            mListener.onAudioItemDropped(mQueue.removeFirst());
        }
    }

    private void stopCurrent() {
        final AudioPlayDirective.AudioItem current = mCurrent;
        mCurrent = null;
        mPausedByFocus = false;
        if (current != null) {
            mPlayer.stop();
            mListener.onAudioPlaybackEnded(current);
        }
    }

    private void playNext() {
        final AudioPlayDirective.AudioItem item = mQueue.pollFirst();
        mCurrent = item;
        if (item == null) {
            return;
        }
        mListener.onAudioItemTaken(item);
        mPlayer.play(item, new PlayerCallback() {
            @Override
            public void onStarted() {
                synchronized (AudioPlayerPlugin.this) {
                    if (mCurrent == item) {
                        mListener.onAudioPlaybackStarted(item);
                    }
                }
            }

            @Override
            public void onCompleted() {
                synchronized (AudioPlayerPlugin.this) {
                    if (mCurrent == item) {
                        mListener.onAudioPlaybackEnded(item);
                        playNext();
                    }
                }
            }

            @Override
            public void onFailed(Throwable throwable) {
                synchronized (AudioPlayerPlugin.this) {
                    if (mCurrent != item) {
                        return;
                    }
                    mListener.onAudioPlaybackFailed(item, throwable);
                    mEventSender.sendEvent(new AudioPlaybackFailedEvent.Builder()
                            .token(item.getStream().getToken())
                            .playbackState(new AudioPlaybackState(AudioPlayerState.STOPPED,
                                    Math.max(0, mPlayer.getCurrentPosition()), item.getStream().getToken()))
                            .error(new AudioPlaybackFailedEvent.Error(
                                    AudioPlaybackFailedEvent.Error.Type.MEDIA_UNKNOWN,
                                    String.valueOf(throwable.getMessage())))
                            .build());
                    playNext();
                }
            }
        });
    }
}
