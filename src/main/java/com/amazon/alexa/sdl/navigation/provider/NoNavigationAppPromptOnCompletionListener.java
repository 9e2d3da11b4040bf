/*
 * Clears the provider's playing flag when the no-navigation-app prompt finishes, so
 * AlexaSpeechFinishedLocalBroadcastReceiver can start the prompt again on a later request; the
 * should-play flag is left unchanged.
 */
package com.amazon.alexa.sdl.navigation.provider;

import android.media.MediaPlayer;

import com.google.common.base.Preconditions;

public class NoNavigationAppPromptOnCompletionListener implements MediaPlayer.OnCompletionListener {

    private static final String TAG = NoNavigationAppPromptOnCompletionListener.class.getSimpleName();

    private final AppBasedNavigationProvider mAppBasedNavProvider;

    public NoNavigationAppPromptOnCompletionListener(final AppBasedNavigationProvider appBasedNavProvider) {
        mAppBasedNavProvider = Preconditions.checkNotNull(appBasedNavProvider);
    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        mAppBasedNavProvider.setIsPlayingNoNavPrompt(false);
    }
}
