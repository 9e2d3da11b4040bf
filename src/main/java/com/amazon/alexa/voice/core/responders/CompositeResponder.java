/*
 * Routes each directive to the first registered responder whose filter accepts it, and rejects the
 * directive when none matches. Entries are kept in registration order in a list that is locked on
 * its own monitor, so registration, removal and lookup may happen on different threads. The chosen
 * responder is called after the lock is released.
 */
package com.amazon.alexa.voice.core.responders;

import com.amazon.alexa.voice.core.Consumable;
import com.amazon.alexa.voice.core.Directive;
import com.amazon.alexa.voice.core.VoiceResponder;
import com.amazon.alexa.voice.core.internal.util.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * A responder dispatcher. The first responder in list that matches the filter will process directive.
 */
public final class CompositeResponder extends ComposableResponder {
    /**
     * Registration order sets priority, so an earlier entry whose filter matches hides any later
     * ones. Every access synchronizes on this list.
     */
    private final List<ResponderEntry> responderEntries = new ArrayList<>();

    /**
     * Filter for VoiceResponders.
     */
    public interface Filter {
        /**
         * @param directive directive that the responder would process.
         * @return true if supported, false otherwise
         */
        boolean isSupported(Directive directive);
    }

    /**
     * Filter which uses instanceof to know if this responder supports directive.
     */
    public static final class InstanceFilter implements Filter {
        private final Class<? extends Directive> directiveClass;

        public InstanceFilter(Class<? extends Directive> aClass) {
            Preconditions.notNull(aClass, "aClass == null");
            directiveClass = aClass;
        }

        @Override
        public boolean isSupported(Directive directive) {
            // isInstance also matches subclasses of the class, and it returns false for a null
            // directive.
            return directiveClass.isInstance(directive);
        }
    }

    static final class ResponderEntry {
        private final VoiceResponder responder;
        private final Filter filter;

        public ResponderEntry(VoiceResponder responder, Filter filter) {
            this.responder = responder;
            this.filter = filter;
        }
    }


    @Override
    public void respond(Consumable<Directive> r) {
        VoiceResponder delegate = findResponder(r.get());
        if (delegate == null) {
            // The miss is reported through the consumable rather than thrown to the caller of
            // respond.
            r.reject(new IllegalArgumentException("No suitable responder was found for directive " + r.get()));
        } else {
            delegate.respond(r);
        }
    }

    private VoiceResponder findResponder(Directive directive) {
        synchronized (responderEntries) {
            int size = responderEntries.size();
            for (int i = 0; i < size; ++i) {
                ResponderEntry responderEntry = responderEntries.get(i);
                if (responderEntry.filter.isSupported(directive)) {
                    return responderEntry.responder;
                }
            }
        }
        return null;
    }

    public void add(VoiceResponder responder, Filter filter) {
        Preconditions.notNull(responder, "responder == null");
        Preconditions.notNull(filter, "filter == null");
        synchronized (responderEntries) {
            responderEntries.add(new ResponderEntry(responder, filter));
        }
    }

    /**
     * A null class fails the precondition in the InstanceFilter constructor.
     */
    public void add(VoiceResponder responder, Class<? extends Directive> directiveClass) {
        add(responder, new InstanceFilter(directiveClass));
    }

    /**
     * Matches by reference identity and removes only the first such entry. A responder added twice
     * stays registered once, and an unknown responder is ignored.
     */
    public void remove(VoiceResponder responder) {
        Preconditions.notNull(responder, "responder == null");
        synchronized (responderEntries) {
            int size = responderEntries.size();
            for (int i = 0; i < size; ++i) {
                if (responderEntries.get(i).responder == responder) {
                    responderEntries.remove(i);
                    break;
                }
            }
        }
    }
}
