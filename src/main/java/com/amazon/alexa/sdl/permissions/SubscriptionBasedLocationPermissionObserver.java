/*
 * Responds to permission changes for the gps parameter of OnVehicleData. When that parameter
 * becomes available, it asks the request client to subscribe for GPS changes; when it is
 * withdrawn, it clears the GPS data cache. It keeps no state beyond its two collaborators and does
 * not write GPS data into the cache itself.
 */
package com.amazon.alexa.sdl.permissions;

import android.support.annotation.VisibleForTesting;

import com.amazon.alexa.sdl.SdlGpsDataCache;
import com.amazon.alexa.sdl.SdlRequestClient;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class SubscriptionBasedLocationPermissionObserver implements SdlPermissionObserver {
    @VisibleForTesting
    static final String GPS_RPC_PARAMS = "gps";

    @VisibleForTesting
    final static String ON_VEHICLE_DATA_RPC_NAME = "OnVehicleData";

    @VisibleForTesting
    final static RpcDetail ON_VEHICLE_GPS_RPC_DETAIL =
                                        new RpcDetail(ON_VEHICLE_DATA_RPC_NAME, ImmutableSet.of(GPS_RPC_PARAMS));

    private final static Set<RpcDetail> INTERESTED_RPC_DETAILS = ImmutableSet.of(ON_VEHICLE_GPS_RPC_DETAIL);

    private final SdlRequestClient mRequestClient;
    private final SdlGpsDataCache mGpsDataCache;

    public SubscriptionBasedLocationPermissionObserver(SdlRequestClient requestClient, SdlGpsDataCache gpsDataCache) {
        mRequestClient = Preconditions.checkNotNull(requestClient);
        mGpsDataCache = Preconditions.checkNotNull(gpsDataCache);
    }

    /**
     * The gps parameter must be present, so null or empty parameter sets, including name-only
     * notifications, are ignored.
     */
    private boolean isInterested(String rpc, Set<String> params) {
        return ON_VEHICLE_DATA_RPC_NAME.equals(rpc) && params != null && params.contains(GPS_RPC_PARAMS);
    }

    @Override
    public Set<RpcDetail> getInterestedRpcDetails() {
        return INTERESTED_RPC_DETAILS;
    }

    @Override
    public void onRpcAvailable(String rpc, Set<String> params) {
        if (isInterested(rpc, params)) {
            // Every availability notice sends a new subscribe request, because no record is kept
            // of whether a subscription is already active.
            mRequestClient.subscribeForGpsChanges();
        }
    }

    @Override
    public void onRpcNotAvailable(String rpc, Set<String> params) {
        if (isInterested(rpc, params)) {
            // Only the cache is cleared here; the request client is not called.
            mGpsDataCache.clearCache();
        }
    }
}
