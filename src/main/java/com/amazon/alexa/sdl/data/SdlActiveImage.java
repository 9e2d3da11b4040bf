package com.amazon.alexa.sdl.data;

import com.google.common.base.Preconditions;

import java.net.URL;

/**
 * An image to show on the head unit: where to download it from and the file id it is stored
 * under on the head unit.
 */
public final class SdlActiveImage {
    private static final String TAG = SdlActiveImage.class.getSimpleName();

    private final SdlFileId mFileId;
    private final URL mImageUrl;

    /**
     * Create an {@link SdlActiveImage}.
     *
     * @param fileId   File id the image is uploaded under.
     * @param imageUrl Address the image is downloaded from.
     */
    public SdlActiveImage(SdlFileId fileId, URL imageUrl) {
        mFileId = Preconditions.checkNotNull(fileId);
        mImageUrl = Preconditions.checkNotNull(imageUrl);
    }

    /**
     * @return The file id the image is uploaded under.
     */
    public SdlFileId getFileId() {
        return mFileId;
    }

    /**
     * @return The address the image is downloaded from.
     */
    public URL getImageUrl() {
        return mImageUrl;
    }

    @Override
    public String toString() {
        return "SdlActiveImage{mFileId=" + mFileId + ", mImageUrl=" + mImageUrl + '}';
    }
}
