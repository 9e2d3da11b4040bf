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
 * {@link SdlScene} shown when the user hasn't yet granted the permissions
 * required for Alexa to function properly.
 */
public class AppPermissionsRequiredScene implements SdlScene {
    /**
     * The player is built once per scene, so every load replays this same instance.
     */
    private final MediaPlayer mPermissionsPromptPlayer;

    private final SdlDisplayFields mDisplayFields;

    private final SdlLayout mLayout;

    private static SdlDisplayFields createSdlDisplayFields(Context context, int permissionsRequiredTextLinesResourceId) {
        List<String> textLines = Utilities.stringArrayResourceToList(
                context, permissionsRequiredTextLinesResourceId);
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
     * Create an {@link AppPermissionsRequiredScene}, where the {@link SdlLayout}
     * defaults to {@link SdlLayout#TEXT_WITH_GRAPHIC}.
     *
     * @param appAssets A collection of text and audio SDL app assets used to create
     *                  the SdlDisplayFields.
     * @param context   Context for creating the audio prompt player, and
     *                  other operations that require the Context.
     */
    public AppPermissionsRequiredScene(SdlAppAssets appAssets, Context context) {
        this(appAssets, context, SdlLayout.TEXT_WITH_GRAPHIC);
    }

    /**
     * Create an {@link AppPermissionsRequiredScene} with a given layout.
     * @param appAssets  A collection of text and audio SDL app assets used to create
     *                   the SdlDisplayFields.
     * @param context Context for creating the audio prompt player, and other operations that require
     *                the Context.
     * @param layout {@link SdlLayout} for this scene.
     */
    public AppPermissionsRequiredScene(SdlAppAssets appAssets,
                                       Context context,
                                       SdlLayout layout) {
        // MediaPlayer.create returns null when the resource cannot be prepared. The checked
        // constructor then throws, so a bad prompt resource fails here rather than in onLoad.
        this(MediaPlayer.create(context, appAssets.getPermissionsRequiredAudioPromptResourceId()),
                createSdlDisplayFields(context, appAssets.getPermissionsRequiredTextLinesResourceId()), layout);
    }

    /**
     * Create an {@link AppPermissionsRequiredScene}. Not for use outside this class except for by unit tests.
     *
     * @param permissionsPromptPlayer {@link MediaPlayer} for playing the audio prompt when the scene loads.
     * @param displayFields {@link SdlDisplayFields} for this scene to display.
     * @param layout {@link SdlLayout} for this scene.
     */
    @VisibleForTesting
    AppPermissionsRequiredScene(MediaPlayer permissionsPromptPlayer,
                                SdlDisplayFields displayFields,
                                SdlLayout layout) {
        // All three arguments are required. A null from either public constructor's helpers
        // surfaces as a NullPointerException here.
        mPermissionsPromptPlayer = Preconditions.checkNotNull(permissionsPromptPlayer);
        mDisplayFields = Preconditions.checkNotNull(displayFields);
        mLayout = Preconditions.checkNotNull(layout);
    }

    /**
     * The fields are fixed at construction, so the attention state and media data are ignored.
     */
    @Override
    public SdlDisplayFields fieldsFor(AlexaAttentionState alexaAttentionState,
                                           Optional<SdlMediaData> mediaData) {
        return mDisplayFields;
    }

    @Override
    public SdlLayout getLayout() {
        return mLayout;
    }

    @Override
    public void onLoad() {
        // Starts the prompt on each load, using the one player created at construction.
        mPermissionsPromptPlayer.start();
    }
}
