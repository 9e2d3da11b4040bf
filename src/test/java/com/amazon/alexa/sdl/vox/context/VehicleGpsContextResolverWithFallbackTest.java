/*
 * Resolves the geolocation context that goes with a request from the shared SdlGpsDataCache
 * singleton. Its fallback is a supplier that always returns one fixed phone context. The test
 * rebuilds the BuildVariables singleton between resolves, so the result depends both on the cached
 * position and on the build's flavour and variant.
 */
package com.amazon.alexa.sdl.vox.context;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.amazon.alexa.sdl.SdlGpsDataCache;
import com.amazon.alexa.sdl.common.build.BuildFlavor;
import com.amazon.alexa.sdl.common.build.BuildVariables;
import com.amazon.alexa.sdl.common.build.BuildVariantName;
import com.amazon.alexa.sdl.data.SdlGpsData;
import com.amazon.alexa.sdl.testing.HostTestCase;
import com.amazon.alexa.voice.core.processor.superbowl.context.GeolocationContext;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Which location goes with a request: the head unit's, unless the build is a Toyota or Lexus one or the head unit gave
 * no position; then the phone's.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VehicleGpsContextResolverWithFallbackTest extends HostTestCase {
    /**
     * assertSame checks that the resolver hands back this very object.
     */
    private final GeolocationContext mPhone = new GeolocationContext.Builder()
            .coordinate(new GeolocationContext.Coordinate(1, 2, 3)).build();
    /**
     * Singleton shared with other tests, so it is cleared after each one.
     */
    private final SdlGpsDataCache mCache = SdlGpsDataCache.getInstance();
    private final VehicleGpsContextResolverWithFallback mResolver =
            new VehicleGpsContextResolverWithFallback(mCache, () -> mPhone);

    @After
    public void clearGps() {
        mCache.clearCache();
    }

    @Test
    public void theHeadUnitsPositionIsTakenOnlyInBuildsForOtherCars() {
        // With the default build variables, a cached vehicle position still yields the phone's
        // context.
        mCache.updateGpsData(SdlGpsData.builder().latitudeInDegrees(47.6).longitudeInDegrees(-122.3).build());
        assertSame(mPhone, mResolver.resolve());

        // Copies every current build value except the flavour, now DEVELOPMENT_DEBUG, and the
        // variant, now ALEXA_AUTO_DEV; after this the cached position is used instead of the
        // phone's.
        BuildVariables lexus = BuildVariables.getInstance();
        BuildVariables.createInstance(false, lexus.getApplicationId(), lexus.getBuildType(),
                BuildFlavor.DEVELOPMENT_DEBUG, lexus.getVersionCode(), lexus.getVersionName(),
                BuildVariantName.ALEXA_AUTO_DEV, lexus.getMinSdlVersion(), lexus.getMinMsgVersion());
        assertNotSame(mPhone, mResolver.resolve());
        // This builder sets a latitude and a speed but no longitude, and the resolver falls back
        // to the phone again.
        mCache.updateGpsData(SdlGpsData.builder().latitudeInDegrees(47.6).speedInKmPerHour(36).build());
        assertSame(mPhone, mResolver.resolve());
    }
}
