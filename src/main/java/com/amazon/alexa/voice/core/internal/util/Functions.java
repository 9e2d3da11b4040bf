/*
 * Gives out one shared Action whose call does nothing, for callers that must pass an Action but
 * have no work to do.
 */
package com.amazon.alexa.voice.core.internal.util;

import com.amazon.alexa.voice.core.Action;

/**
 * Ready-made function objects.
 */
public final class Functions {
    /**
     * It holds no state, so one instance serves every caller.
     */
    private static final Action EMPTY_ACTION = new Action() {
        @Override
        public void call() {
        }
    };

    private Functions() {
        throw new IllegalStateException("No instances!");
    }

    /**
     * @return an action that does nothing
     */
    public static Action emptyAction() {
        return EMPTY_ACTION;
    }
}
