package com.amazon.alexa.voice.core.capabilities;

import com.amazon.alexa.voice.core.processor.superbowl.AccessTokenProvider;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The DeviceCapabilitiesPublisher is able to make PUT requests
 * to the Alexa Gateway in order to inform the cloud of the current
 * set of device capabilities.
 *
 * <p>The DeviceCapabilitiesPublisher is responsible for retrieving
 * the access token used for authorization of the request.
 */
public class DeviceCapabilitiesPublisher {

    public static final String DEFAULT_ENDPOINT = "https://api.amazonalexa.com";

    /**
     * An enum representing the possible result codes.
     */
    public enum ResultCode {
        SUCCESS,
        NOT_PUBLISHED,
        BAD_REQUEST,
        FORBIDDEN,
        INTERNAL_SERVER_ERROR,
        UNKNOWN_ERROR
    }

    /**
     * A predicate used to determine whether or not the
     * capabilities should be published.
     */
    public interface PublishingPredicate {
        boolean shouldPublish(final DeviceCapabilities deviceCapabilities);
    }

    /**
     * A value class representing the results of a published
     * result.
     */
    public static final class PublishResult {
        /**
         * For responses handled here, the error doc is present only for a 400 response that has a body.
         */
        private final ResultCode resultCode;
        private final Optional<String> errorDoc;

        public PublishResult(final ResultCode resultCode) {
            this(resultCode, Optional.<String>absent());
        }

        public PublishResult(final ResultCode resultCode, final Optional<String> errorDoc) {
            this.resultCode = Preconditions.checkNotNull(resultCode);
            this.errorDoc = Preconditions.checkNotNull(errorDoc);
        }

        public Optional<String> getErrorDoc() {
            return errorDoc;
        }

        public ResultCode getResultCode() {
            return resultCode;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            // Can Safely cast to PublishResult class
            if (o == null || this.getClass() != o.getClass()) return false;

            PublishResult that = (PublishResult)o;

            if (this.resultCode != that.resultCode) return false;
            return this.errorDoc.equals(that.errorDoc);
        }

        @Override
        public final int hashCode() {
            int result = resultCode.hashCode();
            result = 31 * result + errorDoc.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "PublishResult{" + "resultCode=" + resultCode + ", errorDoc=" + errorDoc + '}';
        }
    }

    private static final String TAG = "DeviceCapabilitiesPublisher";

    /*
     * Used to publish the device capabilities to the Alexa Gateway
     */
    private final OkHttpClient httpClient;

    /*
     * Used to retrieve the access token during publishing
     */
    private final AccessTokenProvider accessTokenProvider;

    /*
     * Used for JSON serialization of the payload
     */
    private final Gson gson;

    /*
     * Used to determine whether or not the device capabilities should be
     * published.
     */
    private final PublishingPredicate publishingPredicate;

    /*
     * The AVS endpoint being used.
     */
    private String endpoint;

    /**
     * All four collaborators are required. The endpoint starts at the default until setEndpoint
     * changes it.
     */
    public DeviceCapabilitiesPublisher(final OkHttpClient httpClient,
                                       final AccessTokenProvider accessTokenProvider,
                                       final Gson gson,
                                       final PublishingPredicate publishingPredicate) {
        this.httpClient = Preconditions.checkNotNull(httpClient);
        this.accessTokenProvider = Preconditions.checkNotNull(accessTokenProvider);
        this.gson = Preconditions.checkNotNull(gson);
        this.publishingPredicate = Preconditions.checkNotNull(publishingPredicate);
        this.endpoint = DEFAULT_ENDPOINT;
    }

    /**
     * Publishes a set of device capabilities to the Alexa Gateway.
     *
     * @return A non-{@code null} result containing the status.
     */
    @SuppressWarnings("ConstantConditions")
    public PublishResult publish(final DeviceCapabilities deviceCapabilities) {
        // Checked before serializing or fetching a token, so a skipped publish does no network or
        // token work.
        if (!publishingPredicate.shouldPublish(deviceCapabilities)) {
            /*
             * Don't publish if the predicate has determined not to do so
             */
            return new PublishResult(ResultCode.NOT_PUBLISHED);
        }

        final String payloadString = gson.toJson(deviceCapabilities, DeviceCapabilities.class);
        // Counts UTF-8 bytes, not characters: "é" is one character but two bytes. It must match
        // the encoded body length, or the server may truncate the body or wait for more.
        final int contentLength = payloadString.getBytes(StandardCharsets.UTF_8).length;
        // A token is fetched on every publish. Nothing is cached here.
        final String accessToken = accessTokenProvider.getAccessToken();
        final RequestBody body = RequestBody.create(MediaType.parse("application/json"), payloadString);
        final Request.Builder requestBuilder = new Request.Builder()
                .url(this.endpoint + "/v1/devices/@self/capabilities")
                .addHeader("Authorization", "Bearer " + accessToken)
                .addHeader("Content-Length", String.valueOf(contentLength))
                .addHeader("Content-Type", "application/json").put(body);
        // Try-with-resources closes the response on every return path and releases its connection,
        // including after the 400 body is read.
        try (final Response response = httpClient.newCall(requestBuilder.build()).execute()) {
            final int code = response.code();
            response.message();

            switch (code) {
                // Both 204 and 200 count as success.
                case HttpURLConnection.HTTP_NO_CONTENT:
                case HttpURLConnection.HTTP_OK:
                    return new PublishResult(ResultCode.SUCCESS);
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    // The body must be read inside this block, before the response is closed. If
                    // reading it throws an IOException, the result is UNKNOWN_ERROR instead.
                    final ResponseBody responseBody = response.body();
                    return new PublishResult(
                            ResultCode.BAD_REQUEST,
                            responseBody == null ? Optional.<String>absent() : Optional.of(responseBody.string())
                    );
                case HttpURLConnection.HTTP_FORBIDDEN:
                    return new PublishResult(ResultCode.FORBIDDEN);
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    return new PublishResult(ResultCode.INTERNAL_SERVER_ERROR);
                // Any other status, such as 401 or 503, falls through to here.
                default:
                    return new PublishResult(ResultCode.UNKNOWN_ERROR);
            }
        } catch (final IOException e) {
            // Network failures and timeouts are returned as a result rather than thrown. Runtime
            // exceptions still propagate.
            return new PublishResult(ResultCode.UNKNOWN_ERROR);
        }
    }

    /**
     * Allows setting of the endpoint.
     *
     * @param endpoint The endpoint http string.
     */
    public void setEndpoint(final String endpoint) {
        // The path is appended to this string directly, so an endpoint ending in "/" produces a
        // double slash in the URL.
        this.endpoint = endpoint;
    }
}
