/*
 * Builds the home screen's display fields for each attention state, in one of two forms chosen by
 * the variant check in BuildVariables. Outside that variant, the constructor precomputes one large
 * push-to-talk button plus text lines per state into an immutable map, and fieldsFor returns a
 * copy of the matching entry. Inside it, fieldsFor ignores the map and assembles a text button
 * captioned for the state plus a wake-word button chosen from a shared preference and microphone
 * focus. getLayout branches on the same check, so the layout always matches the kind of fields
 * returned.
 */
package com.amazon.alexa.sdl.scene;

import android.content.Context;

import com.amazon.alexa.sdl.AlexaSdlApplication;
import com.amazon.alexa.sdl.SdlNotificationId;
import com.amazon.alexa.sdl.alexa.AlexaAttentionState;
import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.amazon.alexa.sdl.common.build.BuildVariables;
import com.amazon.alexa.sdl.data.SdlAppAssets;
import com.amazon.alexa.sdl.data.SdlDisplayFields;
import com.amazon.alexa.sdl.data.SdlFileId;
import com.amazon.alexa.sdl.data.SdlLayout;
import com.amazon.alexa.sdl.data.SdlMediaData;
import com.amazon.alexa.sdl.data.SdlSoftButtonType;
import com.amazon.alexa.sdl.utils.Utilities;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HomeScene implements SdlScene {

    private static final String TAG = HomeScene.class.getSimpleName();

    private static final SdlLayout LAYOUT = SdlLayout.TILES_WITH_GRAPHIC;

    private final Context mContext;

    private final PreferenceHelper mPreferenceHelper;

    private final SdlAppAssets mAppAssets;

    /**
     * One entry per attention state, filled once in the constructor and only read by the
     * non-variant branch of fieldsFor.
     */
    private final Map<AlexaAttentionState, SdlDisplayFields> mAttentionStateToFields;

    private static SdlDisplayFields createLargePttButtonAndTextLine(String pttButtonCaption,
                                                                    String... textLines) {
        List<SdlSoftButtonType> buttons = Collections.singletonList(SdlSoftButtonType.pttButtonLarge(pttButtonCaption));
        SdlDisplayFields.Builder fieldsBuilder = SdlDisplayFields.builder()
                .buttons(buttons);
        // The manufacturer logo is added only outside the variant, the only case in which
        // fieldsFor reads these precomputed fields.
        if (!BuildVariables.getInstance().isToyotaOrLexusVariant()) {
            fieldsBuilder.systemGraphicFileId(SdlFileId.MANUFACTURER_LOGO);
        }
        int numTextLines = textLines.length;
        if (numTextLines > 0) {
            fieldsBuilder.textLine1(textLines[0]);
        }
        if (numTextLines > 1) {
            fieldsBuilder.textLine2(textLines[1]);
        }
        if (numTextLines > 2) {
            fieldsBuilder.textLine3(textLines[2]);
        }
        return fieldsBuilder.build();
    }

    /**
     * Create a {@link HomeScene}.
     * @param appAssets A collection of text and audio SDL app assets used to create the SdlDisplayFields.
     * @param context Context for retrieving resources.
     * @param preferenceHelper {@link PreferenceHelper} for reading the wake word preference.
     */
    public HomeScene(SdlAppAssets appAssets, Context context, PreferenceHelper preferenceHelper) {
        mContext = Preconditions.checkNotNull(context);
        mAppAssets = Preconditions.checkNotNull(appAssets);
        mPreferenceHelper = Preconditions.checkNotNull(preferenceHelper);
        mAttentionStateToFields = ImmutableMap.<AlexaAttentionState, SdlDisplayFields>builder()
                .put(AlexaAttentionState.IDLE, createLargePttButtonAndTextLine(
                        Utilities.getStringResource(context, appAssets.getPttButtonTextResourceId()),
                        Utilities.getStringResource(context, appAssets.getIdleTextResourceId()),
                        ""))
                .put(AlexaAttentionState.LISTENING, createLargePttButtonAndTextLine(
                        Utilities.getStringResource(context, appAssets.getListeningAttentionStateTextResourceId()),
                        Utilities.getStringResource(context, appAssets.getListeningAttentionStateTextResourceId())))
                .put(AlexaAttentionState.PROCESSING, createLargePttButtonAndTextLine(
                        Utilities.getStringResource(context, appAssets.getProcessingTextResourceId()),
                        Utilities.getStringResource(context, appAssets.getProcessingTextResourceId())))
                .put(AlexaAttentionState.SPEAKING, createLargePttButtonAndTextLine(
                        Utilities.getStringResource(context, appAssets.getSpeakingTextResourceId()),
                        Utilities.getStringResource(context, appAssets.getSpeakingTextResourceId())))
                .build();
    }

    /**
     * Called only from the variant branch of fieldsFor, so the IDLE arm yields the ask text there;
     * the other states reuse the strings that the map uses for its captions.
     */
    private String getButtonCaptionForAttentionState(AlexaAttentionState alexaAttentionState) {
        switch (alexaAttentionState) {
            case IDLE:
                return BuildVariables.getInstance().isToyotaOrLexusVariant() ? Utilities.getStringResource(mContext, mAppAssets.getAskAlexaTextResourceId()) : "";
            case SPEAKING:
                return Utilities.getStringResource(mContext, mAppAssets.getSpeakingTextResourceId());
            case LISTENING:
                return Utilities.getStringResource(mContext, mAppAssets.getListeningAttentionStateTextResourceId());
            case PROCESSING:
                return Utilities.getStringResource(mContext, mAppAssets.getProcessingTextResourceId());
            default:
                String unknownErrorMessage = "Unknown Alexa Attention State: " + alexaAttentionState;
                return "";
        }
    }

    // Add button with the appropriate caption for the current Alexa attention state
    @Override
    public SdlDisplayFields fieldsFor(AlexaAttentionState alexaAttentionState,
                                           Optional<SdlMediaData> mediaData) {
        if (BuildVariables.getInstance().isToyotaOrLexusVariant()) {
            List<SdlSoftButtonType> buttons = new ArrayList<>();
            buttons.add(SdlSoftButtonType.text(SdlNotificationId.PTT_BUTTON_LARGE, getButtonCaptionForAttentionState(alexaAttentionState)));
            // The wake-word button is the idle one only when the "menu_wakeword" preference is
            // true (false if never stored) and the microphone tracker reports focus; if either
            // fails, the off button is used. The cast requires the application context to be an
            // AlexaSdlApplication.
            if (mPreferenceHelper.getDefaultSharedPreferences(mContext).getBoolean("menu_wakeword", false) && ((AlexaSdlApplication) mContext.getApplicationContext()).getMicrophoneStatusTracker().hasMicrophoneFocus()) {
                buttons.add(SdlSoftButtonType.wakeWordMicIdleButton(mContext, mAppAssets));
            } else {
                buttons.add(SdlSoftButtonType.wakeWordMicOffButton(mContext, mAppAssets));
            }
            // Variant fields carry only the two buttons and the default image; no text lines are
            // set.
            return SdlDisplayFields.builderWithDefaultImage(SdlFileId.THINGS_TO_TRY)
                    .buttons(buttons)
                    .build();
        } else {
            // Copying through the builder gives each caller a fresh instance instead of the shared
            // map entry.
            return SdlDisplayFields.builder(mAttentionStateToFields.get(alexaAttentionState))
                    .build();
        }
    }

    @Override
    public void onLoad() {
        // This scene does not play any audio prompts.
    }

    @Override
    public SdlLayout getLayout() {
        // Must stay in step with the branch in fieldsFor: text buttons with a graphic for the
        // variant, tiles otherwise.
        if (BuildVariables.getInstance().isToyotaOrLexusVariant()) {
            return SdlLayout.TEXTBUTTONS_WITH_GRAPHIC;
        } else {
            return LAYOUT;
        }
    }
}
