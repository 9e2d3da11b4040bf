/*
 * Supplies a geolocation context from the phone's fused location provider, as one shared instance
 * built by createInstance and read through getInstance. Each resolve first checks fine-location
 * permission; without it, resolve stops any running update request and returns null. With
 * permission, it starts high-accuracy updates once, tracked by mIsRequestUpdateRunning. It then
 * fetches the last known location through LocationTaskWrapper and maps it to a GeolocationContext.
 * That context holds the coordinate and timestamp, plus altitude, heading and speed when the
 * location has them.
 */
package com.amazon.alexa.sdl.vox.context;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.amazon.alexa.sdl.common.PermissionsHelper;
import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.amazon.alexa.voice.core.processor.superbowl.ContextResolver;
import com.amazon.alexa.voice.core.processor.superbowl.context.GeolocationContext;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class MobileDeviceGpsContextResolver implements ContextResolver<GeolocationContext> {
    private static final String TAG = MobileDeviceGpsContextResolver.class.getSimpleName();
    /**
     * Absent until createInstance runs; destroyInstance resets it so a later createInstance builds
     * a fresh instance.
     */
    private static Optional<MobileDeviceGpsContextResolver> singleton = Optional.absent();

    /**
     * The provider aims for an update every 10,000 ms but may deliver them as often as every 2,000
     * ms.
     */
    private final static Long REQUEST_INTERVAL_IN_MS = Long.valueOf(10000);
    private final static Long FASTEST_INTERVAL_IN_MS = Long.valueOf(2000);

    /**
     * Lets resolve start updates only once and lets removeRequestLocationUpdatesIfRunning call
     * removeLocationUpdates only after a matching request.
     */
    private boolean mIsRequestUpdateRunning = false;

    private final Context mContext;
    private final PreferenceHelper mPreferenceHelper;
    private final FusedLocationProviderClient mFusedLocationProviderClient;
    private final LocationTaskWrapper mLocationTaskWrapper;

    /**
     * Static so the very same callback object is passed to requestLocationUpdates and
     * removeLocationUpdates, which matches registrations by callback instance.
     */
    private static final LocationCallback LOCATION_CALLBACK = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (Location location : locationResult.getLocations()) {
                location.getLatitude();
                location.getLongitude();
                location.getAccuracy();
            }
        }
    };

    private MobileDeviceGpsContextResolver(Context context, PreferenceHelper preferenceHelper,
                                           FusedLocationProviderClient locationProviderClient, LocationTaskWrapper locationTaskWrapper) {
        mContext = Preconditions.checkNotNull(context);
        mPreferenceHelper = Preconditions.checkNotNull(preferenceHelper);
        mFusedLocationProviderClient = Preconditions.checkNotNull(locationProviderClient);
        mLocationTaskWrapper = Preconditions.checkNotNull(locationTaskWrapper);
    }

    public static void createInstance(Context context, PreferenceHelper preferenceHelper, FusedLocationProviderClient locationProviderClient, LocationTaskWrapper locationTaskWrapper) {
        synchronized (MobileDeviceGpsContextResolver.class) {
            // The check sits inside the class lock so two concurrent first calls create only one
            // instance; any later call keeps the existing instance and ignores its arguments.
            if (!singleton.isPresent()) {
                singleton = Optional.of(new MobileDeviceGpsContextResolver(context, preferenceHelper, locationProviderClient, locationTaskWrapper));
            }
        }
    }

    static void destroyInstance() {
        singleton = Optional.absent();
    }

    public static Optional<MobileDeviceGpsContextResolver> getInstance() {
        return singleton;
    }

    @Nullable
    private Location getLastKnownLocation() {
        try {
            // getLastLocation throws SecurityException when location permission is missing; that
            // case returns null, the same as having no last location.
            return mLocationTaskWrapper.awaitTask(mFusedLocationProviderClient.getLastLocation());
        } catch (SecurityException e) {
            return null;
        }
    }

    private void startRequestLocationUpdates() {
        LocationRequest request = LocationRequest.create()
                .setInterval(REQUEST_INTERVAL_IN_MS)
                .setFastestInterval(FASTEST_INTERVAL_IN_MS)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Location results are delivered on the main thread's looper.
        mFusedLocationProviderClient.requestLocationUpdates(request, LOCATION_CALLBACK, Looper.getMainLooper());
    }

    public void removeRequestLocationUpdatesIfRunning() {
        if (mIsRequestUpdateRunning) {
            mFusedLocationProviderClient.removeLocationUpdates(LOCATION_CALLBACK);
            mIsRequestUpdateRunning = false;
        }
    }

    @Override
    public GeolocationContext resolve() {
        mPreferenceHelper.getDefaultSharedPreferences(mContext);
        PermissionsHelper permissionHelper = new PermissionsHelper();
        boolean hasPermission = permissionHelper.hasPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
        if (!hasPermission) {
            // When permission has been withdrawn, a running update request is stopped rather than
            // left registered.
            removeRequestLocationUpdatesIfRunning();
            return null;
        }
        if (!mIsRequestUpdateRunning) {
            startRequestLocationUpdates();
            // The flag is set only after the request is issued, so the next resolve skips starting
            // it again.
            mIsRequestUpdateRunning = true;
        }
        Location location = getLastKnownLocation();
        if (location == null) {
            // With no last known location there is nothing to report, and the caller receives
            // null.
            return null;
        }
        GeolocationContext.Coordinate coordinate = new GeolocationContext.Coordinate(location.getLatitude(), location.getLongitude(), location.getAccuracy());
        coordinate.toString();
        GeolocationContext.Builder builder = new GeolocationContext.Builder();
        // Location.getTime is milliseconds since the epoch in UTC.
        builder.coordinate(coordinate).timestamp(location.getTime());
        if (location.hasAltitude()) {
            builder.altitude(new GeolocationContext.Altitude(location.getAltitude(), location.getAccuracy()));
        }
        if (location.hasBearing()) {
            builder.heading(new GeolocationContext.Heading(location.getBearing()));
        }
        if (location.hasSpeed()) {
            builder.speed(new GeolocationContext.Speed(location.getSpeed()));
        }
        return builder.build();
    }
}
