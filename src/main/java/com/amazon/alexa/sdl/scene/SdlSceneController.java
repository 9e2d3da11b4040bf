package com.amazon.alexa.sdl.scene;

import com.google.common.base.Optional;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;

/**
 * Interface defining the scene controller.
 */
public interface SdlSceneController {
    /**
     * Method to notify the Scene Controller when Alexa has started listening.
     */
    void alexaStartedListening();

    /**
     * Method to notify the Scene Controller when Alexa has started processing.
     */
    void alexaStartedProcessing();

    /**
     * Method to notify the Scene Controller when Alexa has started speaking.
     */
    void alexaStartedSpeaking();

    /**
     * Method to notify the Scene Controller when Alexa has finished listening.
     */
    void alexaFinishedListening();

    /**
     * Method to notify the Scene Controller when Alexa has finished processing.
     */
    void alexaFinishedProcessing();

    /**
     * Method to notify the Scene Controller when Alexa has finished speaking.
     */
    void alexaFinishedSpeaking();

    /**
     * Reset the current scene.
     */
    void reset();

    /**
     * Sets the current hmi level.
     * @param newHmiLevel the new hmi level
     */
    void setHmiLevel(Optional<HMILevel> newHmiLevel);

    /**
     * Load the scene coordinating with HMI level
     */
    void loadSceneForCurrentHmiLevel();

    /**
     * Load the scene
     */
    void load();

    /**
     * Update display fields for the current scene.
     */
    void updateDisplay();
}
