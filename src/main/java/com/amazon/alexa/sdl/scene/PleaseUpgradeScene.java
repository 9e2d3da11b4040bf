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
 * Scene for a head unit whose software is too old for the app. It shows fixed four-line text
 * asking the user to update the head unit, with the no-auth graphic, and plays the compatibility
 * prompt on every load.
 */
public class PleaseUpgradeScene implements SdlScene {

    private static final String TAG = PleaseUpgradeScene.class.getSimpleName();

    private final MediaPlayer mUpgradePromptPlayer;

    private final SdlDisplayFields mDisplayFields;

    private final SdlLayout mLayout;

    private static SdlDisplayFields createSdlDisplayFields(Context context, int upgradeTextLinesResourceId) {
        List<String> textLines = Utilities.stringArrayResourceToList(context, upgradeTextLinesResourceId);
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
     * Create a {@link PleaseUpgradeScene} with a given layout.
     *
     * @param context   Context for creating the prompt player and reading the text lines.
     * @param appAssets A collection of text and audio SDL app assets; the upgrade text lines and
     *                  the compatibility prompt are taken from it.
     * @param layout    {@link SdlLayout} for this scene.
     */
    public PleaseUpgradeScene(Context context, SdlAppAssets appAssets, SdlLayout layout) {
        this(MediaPlayer.create(context, appAssets.getSyncCompatibilityAudioResourceId()),
                createSdlDisplayFields(context, appAssets.getUpgradeTextLinesResourceId()), layout);
    }

    /**
     * Create a {@link PleaseUpgradeScene}. Not for use outside this class except for by unit tests.
     *
     * @param upgradePromptPlayer {@link MediaPlayer} for the prompt played when the scene loads.
     * @param displayFields       {@link SdlDisplayFields} for this scene to display.
     * @param layout              {@link SdlLayout} for this scene.
     */
    @VisibleForTesting
    PleaseUpgradeScene(MediaPlayer upgradePromptPlayer,
                       SdlDisplayFields displayFields,
                       SdlLayout layout) {
        mUpgradePromptPlayer = Preconditions.checkNotNull(upgradePromptPlayer);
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
        mUpgradePromptPlayer.start();
    }
}
