package com.amazon.alexa.sdl.permissions;

import android.os.Handler;

import com.amazon.alexa.sdl.SdlGpsDataCache;
import com.amazon.alexa.sdl.SdlRequestClient;
import com.amazon.alexa.sdl.SoftwareVersion;
import com.google.common.base.Preconditions;

/**
 * Makes the observer that keeps {@link SdlGpsDataCache} fed once the head unit allows GPS data.
 * Head units with an HMI version of {@link #MIN_SUBSCRIPTION_HMI_MAJOR_VERSION} or later send GPS
 * changes by subscription (OnVehicleData); older ones, or an unreadable version, are polled
 * (GetVehicleData).
 */
public class LocationPermissionObserverFactory {
    private static final String TAG = LocationPermissionObserverFactory.class.getSimpleName();

    /**
     * The lowest HMI major version whose GPS data is followed by subscription.
     */
    static final int MIN_SUBSCRIPTION_HMI_MAJOR_VERSION = 3;

    private final SdlGpsDataCache mGpsDataCache;
    private final Handler mHandler;

    /**
     * @param gpsDataCache the cache the observers fill.
     * @param handler the handler on which the polling observer schedules its reads.
     */
    public LocationPermissionObserverFactory(SdlGpsDataCache gpsDataCache, Handler handler) {
        mGpsDataCache = Preconditions.checkNotNull(gpsDataCache);
        mHandler = Preconditions.checkNotNull(handler);
    }

    /**
     * @param hmiVersionString the head unit's system software version; may be empty.
     * @param requestClient the client that reads or subscribes to GPS data.
     * @return the observer fitting that head unit.
     */
    public SdlPermissionObserver createLocationPermissionObserver(String hmiVersionString,
                                                                  SdlRequestClient requestClient) {
        if (SoftwareVersion.isValidSoftwareVersionString(hmiVersionString)
                && SoftwareVersion.fromSoftwareSystemVersion(hmiVersionString).getMajor()
                        >= MIN_SUBSCRIPTION_HMI_MAJOR_VERSION) {
            return new SubscriptionBasedLocationPermissionObserver(requestClient, mGpsDataCache);
        }
        return new PollBasedLocationPermissionObserver(requestClient, mGpsDataCache, mHandler);
    }
}
