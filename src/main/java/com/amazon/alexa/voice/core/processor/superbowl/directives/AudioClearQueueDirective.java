package com.amazon.alexa.voice.core.processor.superbowl.directives;

import com.amazon.alexa.voice.core.internal.util.Preconditions;
import com.amazon.alexa.voice.core.processor.superbowl.ContentProvider;
import com.amazon.alexa.voice.core.processor.superbowl.SuperbowlDirective;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This directive instructs a device to clear its playQueue.
 */

public final class AudioClearQueueDirective extends SuperbowlDirective {
    /**
     * NAMESPACE and NAME go to the base builder as this directive's identity, so they must stay
     * the same as the values the factory is registered under.
     */
    public static final String NAMESPACE = "AudioPlayer";

    public static final String NAME = "ClearQueue";

    private final ClearBehavior clearBehavior;

    /**
     * Enum value defining the ability to remove all items from the playQueue, or remove all but the
     * current item.
     */
    public enum ClearBehavior {
        /** Remove all enqueued items. */
        CLEAR_ENQUEUED("CLEAR_ENQUEUED"),

        /** Remove all items. */
        CLEAR_ALL("CLEAR_ALL"),

        /** Unknown value. */
        UNKNOWN("UNKNOWN");

        private final String id;

        ClearBehavior(String id) {
            this.id = id;
        }

        /**
         * Parses the string representation of the clear behavior.
         *
         * @param name String name of the clear behavior.
         * @return ClearBehavior value.
         */
        public static AudioClearQueueDirective.ClearBehavior parse(String name) {
            // Ids are compared ignoring case. A null or unrecognised name yields UNKNOWN instead
            // of throwing, because equalsIgnoreCase(null) is false.
            for (AudioClearQueueDirective.ClearBehavior clearBehavior :
                    AudioClearQueueDirective.ClearBehavior.values()) {
                if (clearBehavior.getId().equalsIgnoreCase(name)) {
                    return clearBehavior;
                }
            }
            return AudioClearQueueDirective.ClearBehavior.UNKNOWN;
        }

        /**
         * Returns the string representation of the clear behavior.
         *
         * @return String representation of the clear behavior.
         */
        public String getId() {
            return id;
        }
    }

    /** Factory to create {@link AudioClearQueueDirective} from a {@link JSONObject} */
    public static final class Factory extends DirectiveBaseFactory<AudioClearQueueDirective> {

        @Override
        public AudioClearQueueDirective create(JSONObject directive, ContentProvider contentProvider)
                throws JSONException {
            // getString throws JSONException when payload or clearBehavior is missing. A present
            // but unknown value still builds, with UNKNOWN.
            return new AudioClearQueueDirective.Builder()
                    .clearBehavior(
                            ClearBehavior.parse(
                                    directive.getJSONObject("payload").getString("clearBehavior")))
                    .dialogRequestId(getDialogRequestId(directive))
                    .messageId(getMessageId(directive))
                    .build();
        }
    }
    /**
     * A builder to construct a {@link AudioClearQueueDirective}
     */
    public static final class Builder extends SuperbowlDirective.Builder<AudioClearQueueDirective> {

        ClearBehavior clearBehavior;

        public Builder() {
            super(NAMESPACE, NAME);
        }

        /**
         * Set the behavior of this clear event - clear all but the current item or clear all.
         *
         * @param behavior The clear behavior to set.
         * @return The current builder instance (allows call chaining).
         */
        public AudioClearQueueDirective.Builder clearBehavior(ClearBehavior behavior) {
            this.clearBehavior = behavior;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public AudioClearQueueDirective build() {
            // Required because hashCode dereferences clearBehavior. Directives from the factory
            // always pass, since parse never returns null.
            Preconditions.notNull(clearBehavior, "clearBehavior == null");
            return new AudioClearQueueDirective(this);
        }
    }

    /**
     * Creates a Directive state object.
     *
     * @param builder Builder with setter methods used to populate this object's attributes.
     */
    AudioClearQueueDirective(Builder builder) {
        super(builder);

        this.clearBehavior = builder.clearBehavior;
    }

    /**
     * Returns clear behavior specifying whether all items are cleared, or all but the current item.
     *
     * @return See {@link ClearBehavior}.
     */
    public ClearBehavior getClearBehavior() {
        return clearBehavior;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || AudioClearQueueDirective.class != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        AudioClearQueueDirective that = (AudioClearQueueDirective) o;
        // Enum constants are singletons, so identity comparison is enough and also tolerates null.
        return clearBehavior == that.clearBehavior;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + clearBehavior.hashCode();
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "AudioClearQueueDirective{" + "clearBehavior=" + clearBehavior + '}';
    }
}
