/*
 * Produces the media screen's display fields for each attention state by layering media metadata
 * and artwork over per-state defaults. The constructor stores a small push-to-talk button and up
 * to four text slots per state in an immutable map. fieldsFor copies the matching entry, may
 * append a wake-word button, overlays the title or header, artist, album and provider through
 * updateDisplayFieldsBuilder, and finishes with updateFieldsWithMediaInformation, which sets the
 * artwork and builds the result. The layout is fixed at MEDIA.
 */
package com.amazon.alexa.sdl.scene;

import android.content.Context;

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
import com.google.common.collect.ImmutableMap;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MediaScene implements SdlScene {
    private static final SdlLayout LAYOUT = SdlLayout.MEDIA;

    /**
     * Keyed by attention state; fieldsFor copies an entry through a builder and never changes the
     * stored one.
     */
    private final Map<AlexaAttentionState, SdlDisplayFields> mAttentionStateToFields;

    private final Context mContext;

    private final PreferenceHelper mPreferenceHelper;

    private static SdlDisplayFields createSmallPttButtonAndTextLines(String... textLines) {
        List<SdlSoftButtonType> buttons = Collections.singletonList(SdlSoftButtonType.PTT_BUTTON_SMALL);
        SdlDisplayFields.Builder builder = SdlDisplayFields.builderWithDefaultImage(SdlFileId.TRANSPARENT_PIXEL)
                .buttons(buttons);
        int numTextLines = textLines.length;
        if (numTextLines > 0) {
            builder.textLine1(textLines[0]);
        }
        if (numTextLines > 1) {
            builder.textLine2(textLines[1]);
        }
        if (numTextLines > 2) {
            builder.textLine3(textLines[2]);
        }
        if (numTextLines > 3) {
            builder.mediaTrack(textLines[3]);
        }
        return builder.build();
    }

    /**
     * Create a {@link MediaScene}.
     * @param appAssets A collection of text and audio SDL app assets used to create the SdlDisplayFields.
     * @param context Context for retrieving resources.
     * @param preferenceHelper {@link PreferenceHelper} for reading the wake word preference.
     */
    public MediaScene(SdlAppAssets appAssets, Context context, PreferenceHelper preferenceHelper) {
        mContext = context;
        mPreferenceHelper = preferenceHelper;
        // Strings are looked up once at construction, so each state's defaults stay fixed for the
        // scene's lifetime.
        mAttentionStateToFields = ImmutableMap.<AlexaAttentionState, SdlDisplayFields>builder()
                .put(AlexaAttentionState.IDLE, createSmallPttButtonAndTextLines(
                        Utilities.getStringResource(context, appAssets.getIdleTextResourceId()),
                        ""))
                .put(AlexaAttentionState.LISTENING, createSmallPttButtonAndTextLines(
                        Utilities.getStringResource(context, appAssets.getListeningAttentionStateTextResourceId()),
                        "", "", ""))
                .put(AlexaAttentionState.PROCESSING, createSmallPttButtonAndTextLines(
                        Utilities.getStringResource(context, appAssets.getProcessingTextResourceId()),
                        "", "", ""))
                .put(AlexaAttentionState.SPEAKING, createSmallPttButtonAndTextLines(
                        Utilities.getStringResource(context, appAssets.getSpeakingTextResourceId()),
                        "", "", ""))
                .build();
    }

    // Sets the media artist, album and provider; the title (or header) only in the idle state.
    private SdlDisplayFields.Builder updateDisplayFieldsBuilder(SdlDisplayFields.Builder displayFieldsBuilder,
                                                                Optional<SdlMediaData> mediaData,
                                                                AlexaAttentionState alexaAttentionState) {
        // When media data or any single field is absent, the defaults from the map entry stay in
        // place.
        if (mediaData.isPresent()) {
            SdlMediaData sdlmediaData = mediaData.get();
            Optional<String> mediaTitleOptional = sdlmediaData.getMediaTitle();
            Optional<String> mediaHeaderOptional = sdlmediaData.getMediaHeader();
            Optional<String> mediaArtistOptional = sdlmediaData.getMediaArtist();
            Optional<String> mediaAlbumOptional = sdlmediaData.getMediaAlbum();
            Optional<String> mediaProviderOptional = sdlmediaData.getMediaProvider();
            if (mediaTitleOptional.isPresent()) {
                if (alexaAttentionState == AlexaAttentionState.IDLE) {
                    displayFieldsBuilder.textLine1(mediaTitleOptional.get());
                }
            // If we have a media header, but no title, show the header on the first line
            } else if(mediaHeaderOptional.isPresent()) {
                // Only set our header if the speech attention state is idle.
                if (alexaAttentionState == AlexaAttentionState.IDLE) {
                    displayFieldsBuilder.textLine1(mediaHeaderOptional.get());
                }
            }


            // Artist, album and provider are written whenever this method runs, whatever the
            // state, replacing the empty lines from the map.
            if (mediaArtistOptional.isPresent()) {
                displayFieldsBuilder.textLine2(mediaArtistOptional.get());
            }
            if (mediaAlbumOptional.isPresent()) {
                displayFieldsBuilder.textLine3(mediaAlbumOptional.get());
            }
            if (mediaProviderOptional.isPresent()) {
                displayFieldsBuilder.mediaTrack(mediaProviderOptional.get());
            }
        }
        return displayFieldsBuilder;
    }

    /**
     * Without media data the builder is built unchanged, so the transparent-pixel default image
     * from the map entry remains.
     */
    private SdlDisplayFields updateFieldsWithMediaInformation(SdlDisplayFields.Builder displayFieldsBuilder,
                                                              Optional<SdlMediaData> mediaData) {

        SdlFileId defaultImage = defaultMediaPlaceholderGraphic();
        // The placeholder graphic is shown when there is no artwork URL, and used
        // as placeholder and fallback while artwork is downloaded.
        if (mediaData.isPresent()) {
            // A present URL means the image is downloaded rather than drawn from a system graphic;
            // when the URL is absent, the placeholder is shown directly.
            Optional<URL> mediaImageUrlOptional = mediaData.get().getMediaImageUrl();
            if (mediaImageUrlOptional.isPresent()) {
                displayFieldsBuilder.imageDownloadUrl(mediaImageUrlOptional.get());
            } else {
                displayFieldsBuilder.systemGraphicFileId(defaultImage);
            }
            // Placeholder and fallback use the same graphic, so it is shown while the download
            // runs and stays if the download fails.
            displayFieldsBuilder.placeHolderFileId(defaultImage).fallbackFileId(defaultImage);
        }
        return displayFieldsBuilder.build();
    }

    private static SdlFileId defaultMediaPlaceholderGraphic() {
        return SdlFileId.MEDIA_PLACEHOLDER_GRAPHIC;
    }

    @Override
    public SdlDisplayFields fieldsFor(AlexaAttentionState alexaAttentionState,
                                           Optional<SdlMediaData> mediaData) {
        SdlDisplayFields.Builder displayFieldsBuilder =
                SdlDisplayFields.builder(mAttentionStateToFields.get(alexaAttentionState));
        // Within the variant, the wake-word button is appended after the small push-to-talk
        // button: on when the "menu_wakeword" preference is true, off when it is false or unset.
        // Media text is then applied in every state.
        if (BuildVariables.getInstance().isToyotaOrLexusVariant()) {
            if (mPreferenceHelper.getDefaultSharedPreferences(mContext).getBoolean("menu_wakeword", false)) {
                displayFieldsBuilder.addButton(SdlSoftButtonType.WAKE_WORD_ON_SMALL);
            } else {
                displayFieldsBuilder.addButton(SdlSoftButtonType.WAKE_WORD_OFF_SMALL);
            }

            displayFieldsBuilder = updateDisplayFieldsBuilder(displayFieldsBuilder, mediaData,
                    alexaAttentionState);
        } else if (alexaAttentionState == AlexaAttentionState.IDLE) {
            displayFieldsBuilder = updateDisplayFieldsBuilder(displayFieldsBuilder, mediaData,
                    alexaAttentionState);
        }
        // The artwork step runs in every case, so a non-idle state still gets the media image
        // whenever media data is present.
        return updateFieldsWithMediaInformation(displayFieldsBuilder, mediaData);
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
