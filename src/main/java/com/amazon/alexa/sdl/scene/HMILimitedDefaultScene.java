package com.amazon.alexa.sdl.scene;

import android.content.Context;

import com.amazon.alexa.sdl.alexa.AlexaAttentionState;
import com.amazon.alexa.sdl.data.SdlAppAssets;
import com.amazon.alexa.sdl.data.SdlDisplayFields;
import com.amazon.alexa.sdl.data.SdlFileId;
import com.amazon.alexa.sdl.data.SdlLayout;
import com.amazon.alexa.sdl.data.SdlMediaData;
import com.amazon.alexa.sdl.utils.Utilities;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.lexus.lexusalexa.R;

import java.util.Map;

/**
 * {@link SdlScene} displayed when the HMI level is limited and the app is
 * foregrounded. It shows limited text fields for each Alexa attention state,
 * and the media title (or a default line) while idle.
 */
public class HMILimitedDefaultScene implements SdlScene {
    /**
     * The layout is fixed at MEDIA, and no constructor can change it.
     */
    private static final SdlLayout LAYOUT = SdlLayout.MEDIA;

    private final Map<AlexaAttentionState, SdlDisplayFields> mAttentionStateToFields;

    private String mDefaultLineOne;

    private static SdlDisplayFields createTextLines(String... textLines) {
        SdlDisplayFields.Builder builder = SdlDisplayFields.builderWithDefaultImage(SdlFileId.TRANSPARENT_PIXEL);
        int numProvidedLines = textLines.length;
        if (numProvidedLines > 0) {
            builder.textLine1(textLines[0]);
        }
        if (numProvidedLines > 1) {
            builder.textLine2(textLines[1]);
        }
        if (numProvidedLines > 2) {
            builder.textLine3(textLines[2]);
        }
        if (numProvidedLines > 3) {
            builder.mediaTrack(textLines[3]);
        }
        return builder.build();
    }

    /**
     * Create an {@link HMILimitedDefaultScene}.
     * @param appAssets The collection of text assets used to create the SdlDisplayFields.
     * @param context   Context for retrieving resources.
     */
    public HMILimitedDefaultScene(SdlAppAssets appAssets, Context context) {
        // Read once here and used only in the idle state. It replaces the idle text stored in the
        // map.
        mDefaultLineOne = Utilities.getStringResource(context, R.string.hmi_limited_media_track);
        mAttentionStateToFields = ImmutableMap.<AlexaAttentionState, SdlDisplayFields>builder()
                .put(AlexaAttentionState.IDLE, createTextLines(
                        Utilities.getStringResource(context, appAssets.getIdleTextResourceId()),
                        ""))
                .put(AlexaAttentionState.LISTENING, createTextLines(
                        Utilities.getStringResource(context, appAssets.getListeningAttentionStateTextResourceId()),
                        "", "", ""))
                .put(AlexaAttentionState.PROCESSING, createTextLines(
                        Utilities.getStringResource(context, appAssets.getProcessingTextResourceId()),
                        "", "", ""))
                .put(AlexaAttentionState.SPEAKING, createTextLines(
                        Utilities.getStringResource(context, appAssets.getSpeakingTextResourceId()),
                        "", "", ""))
                .build();
    }

    // While idle, the first line shows the media title if there is one, otherwise the default line.
    @Override
    public SdlDisplayFields fieldsFor(AlexaAttentionState alexaAttentionState,
                                      Optional<SdlMediaData> mediaData) {
        SdlDisplayFields.Builder builder = SdlDisplayFields.builder(mAttentionStateToFields.get(alexaAttentionState));
        if (alexaAttentionState == AlexaAttentionState.IDLE) {
            // The default is set first and the title overrides it only when present. For example,
            // idle with no media shows the default line, while idle with title "X" shows "X".
            builder.textLine1(mDefaultLineOne);
            if (mediaData.isPresent()) {
                Optional<String> mediaTitleOptional = mediaData.get().getMediaTitle();
                if (mediaTitleOptional.isPresent()) {
                    builder.textLine1(mediaTitleOptional.get());
                }
            }
        }
        return builder.build();
    }

    @Override
    public void onLoad() {
        // This scene does not play any audio prompts.
    }

    @Override
    public SdlLayout getLayout() {
        return LAYOUT;
    }
}
