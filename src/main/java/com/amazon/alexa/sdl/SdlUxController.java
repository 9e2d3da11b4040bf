package com.amazon.alexa.sdl;

import com.amazon.alexa.sdl.scene.SdlSceneController;
import com.google.common.base.Optional;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;

/**
 * Sets up the app on the head unit when it comes to the foreground and holds the scene controller
 * that draws it.
 */
public interface SdlUxController {

    /**
     * @return the scene controller, present once the head unit has been set up in the foreground.
     */
    Optional<SdlSceneController> getSceneController();

    /**
     * Tells the controller the head unit's current HMI level; it is passed to the scene controller
     * now or when one is made.
     *
     * @param hmiLevel the HMI level.
     */
    void setHmiLevel(HMILevel hmiLevel);
}
