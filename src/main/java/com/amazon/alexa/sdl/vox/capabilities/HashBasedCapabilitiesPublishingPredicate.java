/*
 * Decides whether device capabilities need publishing by hashing their Gson JSON and comparing it
 * with the hash cached in SharedPreferences for the selected endpoint. DcfCapabilitiesManager
 * writes that cache under the same key after a successful publish. Unchanged capabilities are
 * therefore skipped until the endpoint preference changes or removeCapabilitiesHashes clears the
 * stored hashes.
 */
package com.amazon.alexa.sdl.vox.capabilities;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.amazon.alexa.voice.core.capabilities.DeviceCapabilities;
import com.amazon.alexa.voice.core.capabilities.DeviceCapabilitiesPublisher;
import com.google.common.base.Preconditions;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

public class HashBasedCapabilitiesPublishingPredicate implements DeviceCapabilitiesPublisher.PublishingPredicate {
    /**
     * Key prefix shared with DcfCapabilitiesManager; the endpoint name is appended, e.g.
     * dcf_cap_hash_ProdNA.
     */
    public static final String DCF_CAPABILITIES_HASH = "dcf_cap_hash_";
    private static final String TAG = HashBasedCapabilitiesPublishingPredicate.class.getSimpleName();

    private final SharedPreferences sharedPreferences;
    private final Hasher hasher;
    private final Gson gson;

    public HashBasedCapabilitiesPublishingPredicate(@NonNull final SharedPreferences sharedPreferences,
                                                    @NonNull final Hasher hasher,
                                                    @NonNull final Gson gson) {
        this.sharedPreferences = Preconditions.checkNotNull(sharedPreferences);
        this.hasher = Preconditions.checkNotNull(hasher);
        this.gson = Preconditions.checkNotNull(gson);
    }

    @Override
    public boolean shouldPublish(final DeviceCapabilities deviceCapabilities) {
        final String capabilitiesJson = gson.toJson(deviceCapabilities);
        final String capabilitiesHash = hasher.computeHash(capabilitiesJson, StandardCharsets.UTF_8);
        // Must build the key exactly as DcfCapabilitiesManager.publish does, including the ProdNA
        // default, or a stored hash is never found.
        final String cacheKeyForApi = DCF_CAPABILITIES_HASH +
                sharedPreferences.getString("menu_avs_endpoint", "ProdNA");
        final String cachedHash = sharedPreferences.getString(cacheKeyForApi, null);

        // With no cached hash, cachedHash is null and equals returns false, so the first check for
        // an endpoint always asks to publish.
        return !capabilitiesHash.equals(cachedHash);
    }
}
