package com.amazon.alexa.sdl;

import android.support.annotation.Nullable;

import com.amazon.alexa.sdl.data.SdlGpsData;
import com.google.common.base.Optional;

/**
 * Holds the vehicle's last GPS fix from the head unit for the whole process.
 */
public class SdlGpsDataCache {
    private static final String TAG = SdlGpsDataCache.class.getSimpleName();

    private static final SdlGpsDataCache INSTANCE = new SdlGpsDataCache();

    private volatile Optional<SdlGpsData> mGpsData = Optional.absent();

    private SdlGpsDataCache() {
    }

    /**
     * @return the process-wide cache.
     */
    public static SdlGpsDataCache getInstance() {
        return INSTANCE;
    }

    /**
     * @return the last GPS fix, if any.
     */
    public Optional<SdlGpsData> getGpsData() {
        return mGpsData;
    }

    /**
     * Stores a new GPS fix; null empties the cache.
     *
     * @param gpsData the fix.
     */
    public void updateGpsData(@Nullable SdlGpsData gpsData) {
        mGpsData = Optional.fromNullable(gpsData);
    }

    /**
     * Empties the cache.
     */
    public void clearCache() {
        mGpsData = Optional.absent();
    }
}
