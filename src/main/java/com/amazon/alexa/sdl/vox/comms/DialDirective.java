/*
 * Models a PhoneCallController Dial directive that carries a call id and the number to dial.
 * Factory.create reads payload.callId and payload.callee.defaultAddress.value from the directive
 * JSON. It passes them, with the message id and dialog request id, through the Builder, whose
 * build hands itself to the private constructor. Both values must be non-null by build time.
 * equals and hashCode combine them with the base directive's own fields.
 */
package com.amazon.alexa.sdl.vox.comms;

import com.amazon.alexa.voice.core.processor.superbowl.ContentProvider;
import com.amazon.alexa.voice.core.processor.superbowl.SuperbowlDirective;
import com.amazon.alexa.voice.core.processor.superbowl.directives.DirectiveBaseFactory;
import com.google.common.base.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

public class DialDirective extends SuperbowlDirective {
    public static final String NAMESPACE = "PhoneCallController";
    public static final String NAME = "Dial";

    private final String mCallId;
    private final String mPhoneNumber;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Two dial directives are equal only if the base-class fields also match, so the same call
        // id under a different message id is not equal.
        if (!super.equals(o)) return false;

        DialDirective that = (DialDirective) o;

        if (!mCallId.equals(that.mCallId)) return false;
        return mPhoneNumber.equals(that.mPhoneNumber);

    }

    public String getCallId() { return mCallId; }

    public String getPhoneNumber() { return mPhoneNumber; }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Neither field can be null after construction, so hashCode needs no null guards; each
        // step multiplies the running result by 31 before adding the next field's hash.
        result = 31 * result + mCallId.hashCode();
        result = 31 * result + mPhoneNumber.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Only the call id goes into the string.
        return "DialDirective{ " +
                "mCallId='" + mCallId + '\'' +
                '}';
    }

    private DialDirective(Builder builder) {
        super(builder);
        // A builder on which callId or phoneNumber was never called fails here with a
        // NullPointerException, so no directive is created with a missing value.
        mCallId = Preconditions.checkNotNull(builder.mCallId);
        mPhoneNumber = Preconditions.checkNotNull(builder.mPhoneNumber);
    }

    public final static class Builder extends SuperbowlDirective.Builder<DialDirective> {
        private String mCallId;
        private String mPhoneNumber;

        public Builder() {
            // Fixing namespace and name here means every directive this builder produces is
            // PhoneCallController/Dial.
            super(NAMESPACE, NAME);
        }

        public Builder callId(String callId) {
            mCallId = Preconditions.checkNotNull(callId);
            return this;
        }

        public Builder phoneNumber(String phoneNumber) {
            mPhoneNumber = Preconditions.checkNotNull(phoneNumber);
            return this;
        }

        @Override
        public DialDirective build() {
            return new DialDirective(this);
        }
    }

    public final static class Factory extends DirectiveBaseFactory<DialDirective> {
        private static final String TAG = Factory.class.getSimpleName();

        private static final String PAYLOAD = "payload";
        private static final String CALL_ID = "callId";
        private static final String CALLEE = "callee";
        private static final String DEFAULT_ADDRESS = "defaultAddress";
        private static final String VALUE = "value";

        @Override
        public DialDirective create(JSONObject directiveJson, ContentProvider content) throws JSONException {
            // A missing payload object makes getJSONObject throw JSONException, which create
            // passes on to its caller.
            JSONObject payload = directiveJson.getJSONObject(PAYLOAD);

            String callId = payload.getString(CALL_ID);
            // Each level of this chain is required: if callee, defaultAddress or value is absent,
            // a JSONException is thrown and no directive is built.
            String phoneNumber = payload.getJSONObject(CALLEE).getJSONObject(DEFAULT_ADDRESS).getString(VALUE);
            return new DialDirective.Builder()
                    .callId(callId)
                    .phoneNumber(phoneNumber)
                    .messageId(getMessageId(directiveJson))
                    .dialogRequestId(getDialogRequestId(directiveJson))
                    .build();
        }
    }
}
