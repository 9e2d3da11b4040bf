package com.amazon.alexa.sdl.vox.capabilities;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.amazon.alexa.sdl.vox.Constants;
import com.amazon.alexa.voice.core.capabilities.DeviceCapabilities;
import com.amazon.alexa.voice.core.capabilities.DeviceCapabilitiesPublisher;
import com.google.common.base.Preconditions;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

/**
 * This class manages publishes capabilities and reset publish status it interacts with
 * {@see DeviceCapabilitiesPublisher} and {@see SharedPreferences}
 */
public class DcfCapabilitiesManager {
    private static final String TAG = DcfCapabilitiesManager.class.getSimpleName();

    private final DeviceCapabilitiesPublisher capabilitiesPublisher;
    private final SharedPreferences sharedPreferences;
    private final Gson gson;
    private final Hasher hasher;

    /**
     * Constructor.
     *
     * @param capabilitiesPublisher implementation of {@see DeviceCapabilitiesPublisher}
     * @param sharedPreferences instance of {@see SharedPreferences} for persisting the current
     * publish status of capabilities and configurations
     * @param gson instance of {@see Gson} for serialising capabilities object
     * @param hasher instance of {@see Hasher} for hashing serialised capabilities object
     */
    public DcfCapabilitiesManager(@NonNull final DeviceCapabilitiesPublisher capabilitiesPublisher,
                                  @NonNull final SharedPreferences sharedPreferences,
                                  @NonNull final Gson gson,
                                   @NonNull final Hasher hasher) {
        this.capabilitiesPublisher = Preconditions.checkNotNull(capabilitiesPublisher);
        this.sharedPreferences = Preconditions.checkNotNull(sharedPreferences);
        this.gson = Preconditions.checkNotNull(gson);
        this.hasher = Preconditions.checkNotNull(hasher);
    }

    /**
     * Publishes to the endpoint named by the "menu_avs_endpoint" preference. On success it caches
     * a hash of the capabilities under that endpoint's key, which
     * HashBasedCapabilitiesPublishingPredicate compares against.
     */
    public void publish(final DeviceCapabilities deviceCapabilities) {
        final String endpointPref =
                sharedPreferences.getString("menu_avs_endpoint", "ProdNA");

        // Set endpoint =======================================================
        final String endpointUrl = Constants.API_ENDPOINT_MAP.get(endpointPref);
        // An endpoint name absent from API_ENDPOINT_MAP yields null from get(), which is passed to
        // the publisher unchanged.
        capabilitiesPublisher.setEndpoint(endpointUrl);

        // Publish ============================================================
        final DeviceCapabilitiesPublisher.PublishResult publishResult = capabilitiesPublisher.publish(deviceCapabilities);
        final String publishResultMessage = "publish capabilities result is " + publishResult;

        // Store hash in preferences if we succeeded in publishing as a cache.
        if (publishResult.getResultCode() == DeviceCapabilitiesPublisher.ResultCode.SUCCESS) {
            // Must serialise and hash exactly as the predicate does (Gson JSON, UTF-8). Otherwise
            // the cached hash never matches and every check republishes.
            final String capabilitiesJson = gson.toJson(deviceCapabilities);
            final String capabilitiesHash = hasher.computeHash(capabilitiesJson, StandardCharsets.UTF_8);
            // The key is the prefix plus the endpoint name, e.g. "dcf_cap_hash_ProdNA", so each
            // endpoint keeps its own hash.
            final String capabilitiesHashKey = HashBasedCapabilitiesPublishingPredicate.DCF_CAPABILITIES_HASH + endpointPref;
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            sharedPreferences.edit().putString(capabilitiesHashKey, capabilitiesHash).apply();
        }
    }

    /**
     * Clears the cached hashes for the four listed endpoint names so that the next predicate check
     * publishes again. A hash stored under any other endpoint name is left in place.
     */
    public void removeCapabilitiesHashes() {
        sharedPreferences.edit()
                .remove(HashBasedCapabilitiesPublishingPredicate.DCF_CAPABILITIES_HASH + "Beta")
                .remove(HashBasedCapabilitiesPublishingPredicate.DCF_CAPABILITIES_HASH + "Gamma")
                .remove(HashBasedCapabilitiesPublishingPredicate.DCF_CAPABILITIES_HASH + "ProdNA")
                .remove(HashBasedCapabilitiesPublishingPredicate.DCF_CAPABILITIES_HASH + "ProdEU")
                .apply();
    }
}
