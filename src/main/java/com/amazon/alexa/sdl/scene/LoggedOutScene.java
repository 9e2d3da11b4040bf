package com.amazon.alexa.sdl.scene;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.annotation.VisibleForTesting;

import com.amazon.alexa.sdl.alexa.AlexaAttentionState;
import com.amazon.alexa.sdl.data.SdlAppAssets;
import com.amazon.alexa.sdl.data.SdlDisplayFields;
import com.amazon.alexa.sdl.data.SdlFileId;
import com.amazon.alexa.sdl.data.SdlLayout;
import com.amazon.alexa.sdl.data.SdlMediaData;
import com.amazon.alexa.sdl.utils.Utilities;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Scene for a signed-out user. It shows fixed four-line sign-in text with the no-auth graphic and
 * plays the sign-in prompt on every load.
 */
public class LoggedOutScene implements SdlScene {

    private final MediaPlayer mSignInPromptPlayer;

    private final SdlDisplayFields mDisplayFields;

    private final SdlLayout mLayout;

    private static SdlDisplayFields createSdlDisplayFields(Context context, int signInTextLinesResourceId) {
        List<String> textLines = Utilities.stringArrayResourceToList(context, signInTextLinesResourceId);
        int numTextLines = textLines.size();
        String textLine1 = numTextLines > 0 ? textLines.get(0) : "";
        String textLine2 = numTextLines > 1 ? textLines.get(1) : "";
        String textLine3 = numTextLines > 2 ? textLines.get(2) : "";
        String textLine4 = numTextLines > 3 ? textLines.get(3) : "";
        return SdlDisplayFields.builder()
                .textLine1(textLine1)
                .textLine2(textLine2)
                .textLine3(textLine3)
                .textLine4(textLine4)
                .systemGraphicFileId(SdlFileId.NO_AUTH_SCREEN_GRAPHIC)
                .build();
    }

    /**
     * Create an {@link LoggedOutScene}, where the {@link SdlLayout} defaults to
     * {@link SdlLayout#TEXT_WITH_GRAPHIC}.
     *
     * @param appAssets A collection of text and audio SDL app assets used to create
     *                  the SdlDisplayFields.
     * @param context   Context for creating the sign-in prompt player, and
     *                  other operations that require the Context.
     */
    public LoggedOutScene(SdlAppAssets appAssets, Context context) {
        this(appAssets, context, SdlLayout.TEXT_WITH_GRAPHIC);
    }

    /**
     * Create an {@link LoggedOutScene} with a given layout.
     * @param appAssets  A collection of text and audio SDL app assets used to create
     *                   the SdlDisplayFields.
     * @param context Context for creating the sign-in prompt player, and other operations that require
     *                the Context.
     * @param layout {@link SdlLayout} for this scene.
     */
    public LoggedOutScene(SdlAppAssets appAssets, Context context, SdlLayout layout) {
        // If MediaPlayer.create returns null, the checked constructor throws at construction time.
        this(MediaPlayer.create(context, appAssets.getSignInAudioPromptResourceId()),
                createSdlDisplayFields(context, appAssets.getSignInTextLinesResourceId()), layout);
    }

    /**
     * Create an {@link LoggedOutScene}. Not for use outside this class except for by unit tests.
     *
     * @param signInPromptPlayer {@link MediaPlayer} for playing an audio prompt inviting the user to sign in.
     * @param displayFields {@link SdlDisplayFields} for this scene to display.
     * @param layout {@link SdlLayout} for this scene.
     */
    @VisibleForTesting
    LoggedOutScene(MediaPlayer signInPromptPlayer,
                   SdlDisplayFields displayFields,
                   SdlLayout layout) {
        // Each argument must be non-null. The test constructor enforces the same rule.
        mSignInPromptPlayer = Preconditions.checkNotNull(signInPromptPlayer);
        mDisplayFields = Preconditions.checkNotNull(displayFields);
        mLayout = Preconditions.checkNotNull(layout);
    }

    @Override
    public SdlDisplayFields fieldsFor(AlexaAttentionState alexaAttentionState,
                                           Optional<SdlMediaData> mediaData) {
        // The fields are static, so state and media data have no effect.
        return mDisplayFields;
    }

    @Override
    public SdlLayout getLayout() {
        return mLayout;
    }

    @Override
    public void onLoad() {
        // Replays the prompt from the single player created at construction.
        mSignInPromptPlayer.start();
    }
}
