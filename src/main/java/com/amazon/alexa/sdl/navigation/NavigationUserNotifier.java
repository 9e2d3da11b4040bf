package com.amazon.alexa.sdl.navigation;

/**
 * Tells the driver when starting navigation needs them to act on the phone.
 */
public interface NavigationUserNotifier {
    /**
     * Tells the user that navigation continues on the phone and may need their action there.
     */
    void notifyMobileInteractionRequired();
}
