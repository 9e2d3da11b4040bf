package com.amazon.alexa.sdl.navigation;

import com.google.common.base.Optional;

/**
 * Keeps one list of places to offer on the head unit until the app reaches HMI_FULL, for the
 * whole process.
 */
public class PoiCache {
    private static final String TAG = PoiCache.class.getSimpleName();

    private static final PoiCache INSTANCE = new PoiCache();

    private Optional<PoiChoiceList> mPoiChoiceList = Optional.absent();

    private PoiCache() {
    }

    /**
     * @return the process-wide cache.
     */
    public static PoiCache getInstance() {
        return INSTANCE;
    }

    /**
     * Stores a list, replacing any earlier one.
     *
     * @param poiChoiceList the list.
     */
    public synchronized void storePoiChoiceList(PoiChoiceList poiChoiceList) {
        mPoiChoiceList = Optional.of(poiChoiceList);
    }

    /**
     * Takes the stored list out of the cache, so it is shown once.
     *
     * @return the list, if one was stored.
     */
    public synchronized Optional<PoiChoiceList> fetchPoiChoiceList() {
        Optional<PoiChoiceList> list = mPoiChoiceList;
        mPoiChoiceList = Optional.absent();
        return list;
    }
}
