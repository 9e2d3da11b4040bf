package com.amazon.alexa.voice.core.processor.superbowl;

import com.amazon.alexa.voice.core.internal.util.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A piece of device state sent along with an event, e.g. the playback state or the location. On the
 * wire it is {@code {"header": {"namespace": ..., "name": ...}, "payload": {...}}}.
 */
public abstract class Context {
    private final String mNamespace;
    private final String mName;

    /**
     * @param builder gives the namespace and name
     */
    protected Context(Builder<?> builder) {
        mNamespace = builder.mNamespace;
        mName = builder.mName;
    }

    /**
     * @return the payload of this context
     * @throws JSONException if a value can't be written as JSON
     */
    protected abstract JSONObject getPayload() throws JSONException;

    /**
     * @return the namespace, e.g. {@code Geolocation}
     */
    public String getNamespace() {
        return mNamespace;
    }

    /**
     * @return the name, e.g. {@code GeolocationState}
     */
    public String getName() {
        return mName;
    }

    /**
     * @return the context as sent to the voice service
     * @throws JSONException if the payload can't be written as JSON
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject header = new JSONObject();
        header.put("namespace", mNamespace);
        header.put("name", mName);
        final JSONObject json = new JSONObject();
        json.put("header", header);
        json.put("payload", getPayload());
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Context)) return false;
        final Context that = (Context) o;
        return mNamespace.equals(that.mNamespace) && mName.equals(that.mName);
    }

    @Override
    public int hashCode() {
        return 31 * mNamespace.hashCode() + mName.hashCode();
    }

    /**
     * Builds a context.
     *
     * @param <T> the kind of context built
     */
    public abstract static class Builder<T extends Context> {
        private final String mNamespace;
        private final String mName;

        /**
         * @param namespace the context's namespace
         * @param name      the context's name
         */
        protected Builder(String namespace, String name) {
            mNamespace = Preconditions.notNull(namespace, "namespace == null");
            mName = Preconditions.notNull(name, "name == null");
        }

        /**
         * @return the context
         */
        public abstract T build();
    }
}
