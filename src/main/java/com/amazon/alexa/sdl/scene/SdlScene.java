package com.amazon.alexa.sdl.scene;

import com.amazon.alexa.sdl.alexa.AlexaAttentionState;
import com.amazon.alexa.sdl.data.SdlDisplayFields;
import com.amazon.alexa.sdl.data.SdlLayout;
import com.amazon.alexa.sdl.data.SdlMediaData;
import com.google.common.base.Optional;

/**
 * One screen the head unit can show: a layout, the fields to draw in it for each Alexa attention
 * state, and what happens when the screen is first shown.
 */
public interface SdlScene {
    /**
     * Gives the fields this scene shows.
     *
     * @param alexaAttentionState The current Alexa attention state.
     * @param mediaData           Data of the active media item, if any.
     * @return The fields to send to the head unit.
     */
    SdlDisplayFields fieldsFor(AlexaAttentionState alexaAttentionState, Optional<SdlMediaData> mediaData);

    /**
     * @return The head-unit layout this scene is drawn in.
     */
    SdlLayout getLayout();

    /**
     * Called each time this scene replaces another as the current scene (for example to play an
     * audio prompt).
     */
    void onLoad();
}
