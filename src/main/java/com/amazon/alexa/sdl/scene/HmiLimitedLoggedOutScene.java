package com.amazon.alexa.sdl.scene;

import android.content.Context;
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
 * Scene for HMI_LIMITED when the user is signed out. It shows the sign-in text in the
 * {@link SdlLayout#MEDIA} layout: the first three lines as text lines and the fourth as the media
 * track, over a transparent graphic. Note that this scene does not play any audio prompt.
 */
public class HmiLimitedLoggedOutScene implements SdlScene {

    private static final String TAG = HmiLimitedLoggedOutScene.class.getSimpleName();

    private static final SdlLayout LAYOUT = SdlLayout.MEDIA;

    private final SdlDisplayFields mDisplayFields;

    private final SdlLayout mLayout;

    private static SdlDisplayFields createSdlDisplayFields(Context context, int textLinesResourceId) {
        List<String> textLines = Utilities.stringArrayResourceToList(context, textLinesResourceId);
        int numTextLines = textLines.size();
        return SdlDisplayFields.builderWithDefaultImage(SdlFileId.TRANSPARENT_PIXEL)
                .textLine1(numTextLines > 0 ? textLines.get(0) : "")
                .textLine2(numTextLines > 1 ? textLines.get(1) : "")
                .textLine3(numTextLines > 2 ? textLines.get(2) : "")
                .mediaTrack(numTextLines > 3 ? textLines.get(3) : "")
                .build();
    }

    /**
     * Create an {@link HmiLimitedLoggedOutScene} with a {@link SdlLayout#MEDIA} layout.
     *
     * @param appAssets A collection of text and audio SDL app assets; the sign-in text lines are
     *                  taken from it.
     * @param context   Context for retrieving resources.
     */
    public HmiLimitedLoggedOutScene(SdlAppAssets appAssets, Context context) {
        this(createSdlDisplayFields(context, appAssets.getSignInTextLinesResourceId()), LAYOUT);
    }

    /**
     * Should only be used by tests.
     *
     * @param displayFields {@link SdlDisplayFields} for this scene.
     * @param layout        {@link SdlLayout} for this scene.
     */
    @VisibleForTesting
    HmiLimitedLoggedOutScene(SdlDisplayFields displayFields, SdlLayout layout) {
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
