package com.amazon.alexa.sdl;

import android.util.LruCache;

import com.amazon.alexa.sdl.data.SdlActiveImage;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads images (album art) for the head unit and keeps the most recently used ones, keyed by
 * their URL.
 */
public class SdlImageLruCache {
    private static final String TAG = SdlImageLruCache.class.getSimpleName();

    /**
     * How many downloaded images are kept.
     */
    private static final int MAX_CACHED_IMAGES = 10;

    private final OkHttpClient mHttpClient;
    private final LruCache<String, SdlImage> mCache;

    /**
     * @param httpClient the client used for downloads.
     */
    public SdlImageLruCache(OkHttpClient httpClient) {
        mHttpClient = Preconditions.checkNotNull(httpClient);
        mCache = new LruCache<>(MAX_CACHED_IMAGES);
    }

    /**
     * @param url the image's URL.
     * @return the image downloaded earlier from that URL, if still cached.
     */
    public Optional<SdlImage> getFromLocalCache(URL url) {
        return Optional.fromNullable(mCache.get(url.toString()));
    }

    /**
     * Downloads an image and caches it under its URL, with the file id it is given.
     *
     * @param activeImage the file id to use and the URL to download.
     * @return the image, or a failure when the download fails or the server refuses it.
     */
    public ListenableFuture<SdlImage> fetchImage(final SdlActiveImage activeImage) {
        final SettableFuture<SdlImage> result = SettableFuture.create();
        final String url = activeImage.getImageUrl().toString();
        Request request = new Request.Builder().url(url).build();
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                result.setException(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        result.setException(
                                new IOException("Image download failed: HTTP " + response.code()));
                        return;
                    }
                    SdlImage image = new SdlImage(activeImage.getFileId(), body.bytes(),
                            SdlImage.Persistent.TRANSIENT);
                    mCache.put(url, image);
                    result.set(image);
                } catch (IOException e) {
                    result.setException(e);
                }
            }
        });
        return result;
    }
}
