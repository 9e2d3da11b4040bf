/*
 * Handles a dial directive by checking that the received directive is a DialDirective, handing its
 * phone number to the application manager to start a native call, and then accepting the
 * directive.
 */
package com.amazon.alexa.sdl.vox.comms;

import android.support.annotation.NonNull;

import com.amazon.alexa.sdl.SdlApplicationManager;
import com.amazon.alexa.voice.core.Consumable;
import com.amazon.alexa.voice.core.Directive;
import com.amazon.alexa.voice.core.VoiceResponder;
import com.google.common.base.Preconditions;

/**
 * Responds to {@link DialDirective} by placing the call through the head unit.
 */
public class DialResponder implements VoiceResponder {
    private static final String TAG = DialResponder.class.getSimpleName();

    private final SdlApplicationManager mApplicationManager;

    /**
     * @param applicationManager places the call
     */
    public DialResponder(@NonNull SdlApplicationManager applicationManager) {
        mApplicationManager = Preconditions.checkNotNull(applicationManager);
    }

    @Override
    public void respond(Consumable<Directive> directive) {
        // The cast on the next lines relies on this check having passed for the directive.
        com.amazon.alexa.voice.core.internal.util.Preconditions.instance(directive.get(),
                DialDirective.class, "A directive " + DialDirective.NAMESPACE + "." + DialDirective.NAME
                        + " is expected.");
        mApplicationManager.initiateNativeCalling(((DialDirective) directive.get()).getPhoneNumber());
        // Accept is reached only when starting the call returns normally; this responder never
        // calls reject itself.
        directive.accept();
    }
}
