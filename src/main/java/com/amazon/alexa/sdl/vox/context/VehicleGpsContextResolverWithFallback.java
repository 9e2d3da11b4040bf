/*
 * Resolves geolocation from the vehicle GPS data cached over the SDL connection when that data is
 * usable, otherwise from a fallback resolver. resolve reads the cache once. If latitude and
 * longitude are both present and the build is not a Toyota or Lexus variant, it converts the
 * vehicle data into a GeolocationContext. In every other case it returns whatever the fallback
 * resolver produces. Vehicle-derived coordinates and altitude all carry the fixed accuracy
 * ASSUMED_VEHICLE_GPS_DATA_ACCURACY.
 */
package com.amazon.alexa.sdl.vox.context;

import android.support.annotation.VisibleForTesting;

import com.amazon.alexa.sdl.SdlGpsDataCache;
import com.amazon.alexa.sdl.common.build.BuildVariables;
import com.amazon.alexa.sdl.data.SdlGpsData;
import com.amazon.alexa.voice.core.processor.superbowl.ContextResolver;
import com.amazon.alexa.voice.core.processor.superbowl.context.GeolocationContext;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class VehicleGpsContextResolverWithFallback implements ContextResolver<GeolocationContext> {
    @VisibleForTesting
    final static double ASSUMED_VEHICLE_GPS_DATA_ACCURACY = 0.0;

    private final static String TAG = VehicleGpsContextResolverWithFallback.class.getSimpleName();

    private final SdlGpsDataCache mSdlGpsDataCache;
    private final ContextResolver<GeolocationContext> mFallbackContextResolver;

    public VehicleGpsContextResolverWithFallback(final SdlGpsDataCache sdlGpsDataCache, final ContextResolver<GeolocationContext> fallbackContextResolver) {
        mSdlGpsDataCache = Preconditions.checkNotNull(sdlGpsDataCache);
        mFallbackContextResolver = Preconditions.checkNotNull(fallbackContextResolver);
    }

    private GeolocationContext geolocationFromVehicleData(final SdlGpsData sdlGpsData) {
        // These get() calls rely on resolve having passed isVehicleGpsDataGood first; Guava's
        // Optional.get throws IllegalStateException on an absent value.
        GeolocationContext.Coordinate coordinate = new GeolocationContext.Coordinate(sdlGpsData.latitudeInDegrees().get(),
                sdlGpsData.longitudeInDegrees().get(), ASSUMED_VEHICLE_GPS_DATA_ACCURACY);

        GeolocationContext.Builder builder = new GeolocationContext.Builder().coordinate(coordinate);
        if (sdlGpsData.altitudeInMeters().isPresent()) {
            builder.altitude(new GeolocationContext.Altitude(sdlGpsData.altitudeInMeters().get(), ASSUMED_VEHICLE_GPS_DATA_ACCURACY));
        }
        if (sdlGpsData.headingInDegrees().isPresent()) {
            builder.heading(new GeolocationContext.Heading(sdlGpsData.headingInDegrees().get()));
        }
        // For example, 90 km/h divided by 3.6 gives a speed of 25 m/s.
        if (sdlGpsData.speedInKmPerHour().isPresent()) {
            // The cache reports km/h; Speed takes m/s.
            builder.speed(new GeolocationContext.Speed(sdlGpsData.speedInKmPerHour().get() / 3.6));
        }
        // With no cached timestamp the builder's timestamp is left unset.
        if (sdlGpsData.iso8601UtcTimestamp().isPresent()) {
            builder.timestamp(sdlGpsData.iso8601UtcTimestamp().get());
        }
        return builder.build();
    }

    private boolean isVehicleGpsDataGood(final Optional<SdlGpsData> sdlGpsData) {
        if (sdlGpsData.isPresent() == false) {
            return false;
        }
        SdlGpsData strippedSdlGpsData = sdlGpsData.get();
        // Only latitude and longitude decide usability; altitude, heading, speed and timestamp are
        // optional and simply omitted when absent.
        if (strippedSdlGpsData.longitudeInDegrees().isPresent() == false || strippedSdlGpsData.latitudeInDegrees().isPresent() == false) {
            return false;
        }
        return true;
    }

    @Override
    public GeolocationContext resolve() {
        final Optional<SdlGpsData> sdlGpsData = mSdlGpsDataCache.getGpsData();
        final BuildVariables buildVariables = BuildVariables.getInstance();

        // Vehicle GPS data is skipped on Toyota or Lexus head units; the fallback resolver is used instead
        if (isVehicleGpsDataGood(sdlGpsData) && buildVariables.isToyotaOrLexusVariant() == false) {
            return geolocationFromVehicleData(sdlGpsData.get());
        }
        // The fallback's result passes through unchanged, including a null result.
        return mFallbackContextResolver.resolve();
    }
}
