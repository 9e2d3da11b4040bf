package com.amazon.alexa.voice.core.processor.superbowl.directives;

import com.amazon.alexa.voice.core.processor.superbowl.ContentProvider;
import com.amazon.alexa.voice.core.processor.superbowl.SuperbowlDirective;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses one kind of directive from its JSON: {@code {"header": {"namespace", "name", "messageId",
 * "dialogRequestId"?}, "payload": {...}}}. A dispatcher keeps one factory per namespace and name.
 *
 * @param <T> the kind of directive made
 */
public abstract class DirectiveBaseFactory<T extends SuperbowlDirective> {
    private static final String HEADER = "header";
    private static final String MESSAGE_ID = "messageId";
    private static final String DIALOG_REQUEST_ID = "dialogRequestId";

    /**
     * @param directive       the directive's JSON
     * @param contentProvider the content attached to the response the directive came in
     * @return the directive
     * @throws JSONException when a required key is missing
     */
    public abstract T create(JSONObject directive, ContentProvider contentProvider) throws JSONException;

    /**
     * @param directive the directive's JSON
     * @return the header's message id
     * @throws JSONException when the header or its message id is missing
     */
    protected static String getMessageId(JSONObject directive) throws JSONException {
        return directive.getJSONObject(HEADER).getString(MESSAGE_ID);
    }

    /**
     * @param directive the directive's JSON
     * @return the header's dialog request id, or null when there is none
     */
    protected static String getDialogRequestId(JSONObject directive) {
        final JSONObject header = directive.optJSONObject(HEADER);
        if (header == null || header.isNull(DIALOG_REQUEST_ID)) {
            return null;
        }
        return header.optString(DIALOG_REQUEST_ID, null);
    }
}
