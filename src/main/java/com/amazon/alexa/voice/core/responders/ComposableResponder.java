package com.amazon.alexa.voice.core.responders;

import com.amazon.alexa.voice.core.Consumable;
import com.amazon.alexa.voice.core.Directive;
import com.amazon.alexa.voice.core.VoiceResponder;

/**
 * A responder that can be put together with others, e.g. added to a {@link CompositeResponder}.
 */
public abstract class ComposableResponder implements VoiceResponder {
    @Override
    public abstract void respond(Consumable<Directive> r);
}
