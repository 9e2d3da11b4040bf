package com.amazon.alexa.sdl.scene;

import android.content.Context;
import android.support.annotation.VisibleForTesting;

import com.amazon.alexa.sdl.alexa.AlexaAttentionState;
import com.amazon.alexa.sdl.data.SdlDisplayFields;
import com.amazon.alexa.sdl.data.SdlFileId;
import com.amazon.alexa.sdl.data.SdlLayout;
import com.amazon.alexa.sdl.data.SdlMediaData;
import com.amazon.alexa.sdl.utils.Utilities;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.lexus.lexusalexa.R;

/**
 * Scene for displaying when the HMI level is limited and the app is not foregrounded
 * (i.e. an app is foregrounded but it isn't ours). Note that this scene does not play
 * any audio prompt.
 */
public class HMILimitedAppNotForegroundedScene implements SdlScene {

    private final SdlDisplayFields mDisplayFields;

    private final SdlLayout mLayout;

    private static SdlDisplayFields createSdlDisplayFields(Context context) {
        return SdlDisplayFields.builder()
                .textLine1(Utilities.getStringResource(context, R.string.hmi_limited_app_not_foregrounded))
                // Transparent pixel so the graphic area stays empty.
                .systemGraphicFileId(SdlFileId.TRANSPARENT_PIXEL)
                .build();
    }

    /**
     * Create an {@link HMILimitedAppNotForegroundedScene} with a {@link SdlLayout#MEDIA} layout.
     * @param context Context for retrieving resources.
     */
    public HMILimitedAppNotForegroundedScene(Context context) {
        // Defaults to MEDIA, whereas the scenes that play a prompt default to TEXT_WITH_GRAPHIC.
        this(context, SdlLayout.MEDIA);
    }

    /**
     * Create an {@link HMILimitedAppNotForegroundedScene} with a specific layout.
     * @param context Context for retrieving resources.
     * @param layout {@link SdlLayout} for this scene.
     */
    public HMILimitedAppNotForegroundedScene(Context context, SdlLayout layout) {
        this(createSdlDisplayFields(context), layout);
    }

    /**
     * Should only be used by tests.
     * @param displayFields {@link SdlDisplayFields} for this scene.
     * @param layout {@link SdlLayout} for this scene.
     */
    @VisibleForTesting
    HMILimitedAppNotForegroundedScene(SdlDisplayFields displayFields,
                                      SdlLayout layout) {
        // Both arguments are required, so a null from either constructor path throws here.
        mDisplayFields = Preconditions.checkNotNull(displayFields);
        mLayout = Preconditions.checkNotNull(layout);
    }

    @Override
    public void onLoad() {
        // This scene does not play any audio prompts.
    }

    /**
     * The same fields are returned for every attention state, whether or not media is present.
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
}
