package com.amazon.alexa.sdl;

import com.smartdevicelink.proxy.rpc.Choice;

/**
 * Something the user can pick from a choice list on the head unit.
 */
public interface SdlChoice {

    /**
     * @return the head-unit choice showing this item.
     */
    Choice toChoice();
}
