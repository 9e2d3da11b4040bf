/*
 * Waits for a speech-synthesis status broadcast and, once Alexa's speech has ended, plays the
 * no-navigation-app prompt if the provider's should-play flag asks for it. The playing flag set
 * here stays true until NoNavigationAppPromptOnCompletionListener clears it when playback ends.
 * Until then, further finished broadcasts cannot start the prompt.
 */
package com.amazon.alexa.sdl.navigation.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.amazon.alexa.sdl.vox.SdlSynthesizeSpeechListener;
import com.google.common.base.Preconditions;

public class AlexaSpeechFinishedLocalBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG =
            AlexaSpeechFinishedLocalBroadcastReceiver.class.getSimpleName();

    private final MediaPlayer mNoNavAppPromptPlayer;
    private final AppBasedNavigationProvider mAppBasedNavProvider;

    public AlexaSpeechFinishedLocalBroadcastReceiver(final MediaPlayer navAppPromptPlayer,
            final AppBasedNavigationProvider appBasedNavProvider) {
        mNoNavAppPromptPlayer = Preconditions.checkNotNull(navAppPromptPlayer);
        mAppBasedNavProvider = Preconditions.checkNotNull(appBasedNavProvider);
    }

    /**
     * Completed, cancelled and failed all count as finished; any other status means speech is
     * still going, so the prompt is held back.
     */
    private boolean
    isAlexaSpeechFinished(final SdlSynthesizeSpeechListener.SpeechSynthesisStatus speechSynthesisStatus) {
        switch (speechSynthesisStatus) {
            case COMPLETED:
            case CANCELLED:
            case FAILED:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final SdlSynthesizeSpeechListener.SpeechSynthesisMessage speechSynthesisMessage =
                (SdlSynthesizeSpeechListener.SpeechSynthesisMessage) intent.getSerializableExtra("DETAILS");
        if (!isAlexaSpeechFinished(speechSynthesisMessage.getStatus())) {
            return;
        }

        /*
         * After Alexa speech finishes, play the no app-based navigation prompt if it was requested.
         */
        if (mAppBasedNavProvider.shouldPlayNoNavPrompt() && !mAppBasedNavProvider.isPlayingNoNavPrompt()) {
            // Both flags change before start, so a later finished broadcast during playback sees
            // the playing flag and skips. The request is also consumed, so the prompt is not
            // replayed after the next speech.
            mAppBasedNavProvider.setIsPlayingNoNavPrompt(true);
            mAppBasedNavProvider.setShouldPlayNoNavPrompt(false);
            mNoNavAppPromptPlayer.start();
        }
    }
}
