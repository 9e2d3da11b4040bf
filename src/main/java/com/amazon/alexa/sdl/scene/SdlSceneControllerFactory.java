package com.amazon.alexa.sdl.scene;

import com.amazon.alexa.sdl.RegistrationData;

/**
 * Makes the {@link SdlSceneController} that suits a registered head unit.
 */
public interface SdlSceneControllerFactory {
    /**
     * Gives the scene controller for the head unit described by the registration data.
     *
     * @param registrationData What the head unit reported when the app registered.
     * @return The scene controller to use for this head unit.
     */
    SdlSceneController make(RegistrationData registrationData);
}
