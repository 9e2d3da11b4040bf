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
 * Scene shown when this phone app must be updated before it can be used. It shows fixed four-line
 * text asking the user to update the app, with the no-auth graphic, and plays the update prompt on
 * every load.
 */
public class AppUpdateRequiredScene implements SdlScene {

    private static final String TAG = AppUpdateRequiredScene.class.getSimpleName();

    private final MediaPlayer mUpdatePromptPlayer;

    private final SdlDisplayFields mDisplayFields;

    private final SdlLayout mLayout;

    private static SdlDisplayFields createSdlDisplayFields(Context context, int updateAppTextLinesResourceId) {
        List<String> textLines = Utilities.stringArrayResourceToList(context, updateAppTextLinesResourceId);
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
     * Create an {@link AppUpdateRequiredScene}, where the {@link SdlLayout} defaults to
     * {@link SdlLayout#TEXT_WITH_GRAPHIC}.
     *
     * @param appAssets A collection of text and audio SDL app assets; the update-app text lines
     *                  and prompt are taken from it.
     * @param context   Context for creating the prompt player and reading the text lines.
     */
    public AppUpdateRequiredScene(SdlAppAssets appAssets, Context context) {
        this(appAssets, context, SdlLayout.TEXT_WITH_GRAPHIC);
    }

    /**
     * Create an {@link AppUpdateRequiredScene} with a given layout.
     *
     * @param appAssets A collection of text and audio SDL app assets; the update-app text lines
     *                  and prompt are taken from it.
     * @param context   Context for creating the prompt player and reading the text lines.
     * @param layout    {@link SdlLayout} for this scene.
     */
    public AppUpdateRequiredScene(SdlAppAssets appAssets, Context context, SdlLayout layout) {
        this(MediaPlayer.create(context, appAssets.getUpgradeAppAudioResourceId()),
                createSdlDisplayFields(context, appAssets.getUpgradeAppTextLinesResourceId()), layout);
    }

    /**
     * Create an {@link AppUpdateRequiredScene}. Not for use outside this class except for by unit
     * tests.
     *
     * @param updatePromptPlayer {@link MediaPlayer} for the prompt played when the scene loads.
     * @param displayFields      {@link SdlDisplayFields} for this scene to display.
     * @param layout             {@link SdlLayout} for this scene.
     */
    @VisibleForTesting
    AppUpdateRequiredScene(MediaPlayer updatePromptPlayer,
                           SdlDisplayFields displayFields,
                           SdlLayout layout) {
        mUpdatePromptPlayer = Preconditions.checkNotNull(updatePromptPlayer);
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
        mUpdatePromptPlayer.start();
    }
}
