package com.amazon.alexa.voice.core.processor.superbowl;

import com.amazon.alexa.voice.core.Directive;
import com.amazon.alexa.voice.core.internal.util.Preconditions;

/**
 * A directive of the voice service. On the wire it is
 * {@code {"header": {"namespace", "name", "messageId", "dialogRequestId"?}, "payload": {...}}}; the
 * dialog request id is there only for directives that answer an event of a dialog.
 */
public abstract class SuperbowlDirective implements Directive {
    private final String mNamespace;
    private final String mName;
    private final String mMessageId;
    private final String mDialogRequestId;

    /**
     * @param builder gives the header fields
     */
    protected SuperbowlDirective(Builder<?> builder) {
        mNamespace = builder.mNamespace;
        mName = builder.mName;
        mMessageId = builder.mMessageId;
        mDialogRequestId = builder.mDialogRequestId;
    }

    /**
     * @return the namespace, e.g. {@code SpeechSynthesizer}
     */
    public String getNamespace() {
        return mNamespace;
    }

    /**
     * @return the name, e.g. {@code Speak}
     */
    public String getName() {
        return mName;
    }

    /**
     * @return the id of this message
     */
    public String getMessageId() {
        return mMessageId;
    }

    /**
     * @return the id of the dialog this directive answers, or null
     */
    public String getDialogRequestId() {
        return mDialogRequestId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SuperbowlDirective)) return false;
        final SuperbowlDirective that = (SuperbowlDirective) o;
        return mNamespace.equals(that.mNamespace)
                && mName.equals(that.mName)
                && (mMessageId != null ? mMessageId.equals(that.mMessageId) : that.mMessageId == null)
                && (mDialogRequestId != null
                        ? mDialogRequestId.equals(that.mDialogRequestId) : that.mDialogRequestId == null);
    }

    @Override
    public int hashCode() {
        int result = mNamespace.hashCode();
        result = 31 * result + mName.hashCode();
        result = 31 * result + (mMessageId != null ? mMessageId.hashCode() : 0);
        result = 31 * result + (mDialogRequestId != null ? mDialogRequestId.hashCode() : 0);
        return result;
    }

    /**
     * Builds a directive.
     *
     * @param <T> the kind of directive built
     */
    public abstract static class Builder<T extends SuperbowlDirective> {
        private final String mNamespace;
        private final String mName;
        private String mMessageId;
        private String mDialogRequestId;

        /**
         * @param namespace the directive's namespace
         * @param name      the directive's name
         */
        protected Builder(String namespace, String name) {
            mNamespace = Preconditions.notNull(namespace, "namespace == null");
            mName = Preconditions.notNull(name, "name == null");
        }

        /**
         * @param messageId the id of the message
         * @return this builder
         */
        public Builder<T> messageId(String messageId) {
            mMessageId = messageId;
            return this;
        }

        /**
         * @param dialogRequestId the id of the dialog answered, or null for none
         * @return this builder
         */
        public Builder<T> dialogRequestId(String dialogRequestId) {
            mDialogRequestId = dialogRequestId;
            return this;
        }

        /**
         * @return the directive
         */
        public abstract T build();
    }
}
