package com.amazon.alexa.voice.core;

/**
 * A command sent by the voice service to the device. Responders pick the directives they handle
 * by type, e.g. with {@code CompositeResponder.add(responder, SomeDirective.class)}.
 */
public interface Directive {
}
