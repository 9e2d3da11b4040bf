package com.amazon.alexa.sdl.media;

import android.support.annotation.VisibleForTesting;
import android.util.LruCache;

import com.amazon.alexa.sdl.data.SdlMediaData;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 * Simple cache. It makes sure that even during quick hand-overs between the tracks we will still have data available.
 * 1) API Request is send for Track 1 metadata
 * 2) API Request is send for Track 2 metadata
 * 3) should be able to return response for requests 1) and 2)
 * 4) should be able to return response 2) if the response for 1) is not yet available
 */
public class MediaDataCache {
    /**
     * LruCache counts each entry as size 1 by default, so the cache keeps at most four tracks and
     * evicts the least recently used one.
     */
    private static final int MAX_ENTRIES_IN_CACHE = 4;

    private static Optional<MediaDataCache> singleton = Optional.absent();

    // SdlMediaData is immutable
    private final LruCache<String, SdlMediaData> mCache;

    public static MediaDataCache getInstance() {
        if (!singleton.isPresent()) {
            synchronized (MediaDataCache.class) {
                if (!singleton.isPresent()) {
                    singleton = Optional.of(new MediaDataCache(
                            new LruCache<String, SdlMediaData>(MAX_ENTRIES_IN_CACHE)));
                }
            }
        }
        return singleton.get();
    }

    public void clear() {
        mCache.evictAll();
    }

    public Optional<SdlMediaData> get(String audioItemId) {
        // A hit also marks the entry as recently used, and a miss returns absent. LruCache throws
        // NullPointerException on a null key.
        return Optional.fromNullable(mCache.get(audioItemId));
    }

    public void put(String audioItemId, SdlMediaData data) {
        // Putting an id that is already cached replaces its data.
        mCache.put(Preconditions.checkNotNull(audioItemId), Preconditions.checkNotNull(data));
    }

    @VisibleForTesting
    MediaDataCache(LruCache<String, SdlMediaData> cache) {
        mCache = Preconditions.checkNotNull(cache);
    }

}
