package com.amazon.alexa.sdl;

import com.amazon.alexa.sdl.data.SdlFileId;
import com.google.common.base.Preconditions;

/**
 * An image to upload to the head unit: its file id there, its bytes (PNG), and whether the head
 * unit should keep it across ignition cycles.
 */
public class SdlImage {
    private static final String TAG = SdlImage.class.getSimpleName();

    /**
     * Whether the head unit keeps the file across ignition cycles.
     */
    public enum Persistent {
        /** Kept by the head unit (app icon, system graphics). */
        PERSISTENT,
        /** Dropped by the head unit when the app unregisters (downloaded artwork). */
        TRANSIENT
    }

    private final SdlFileId mImageId;
    private final byte[] mImageData;
    private final Persistent mPersistent;

    /**
     * @param imageId the file id on the head unit.
     * @param imageData the image bytes.
     * @param persistent whether the head unit keeps the file.
     */
    public SdlImage(SdlFileId imageId, byte[] imageData, Persistent persistent) {
        mImageId = Preconditions.checkNotNull(imageId);
        mImageData = Preconditions.checkNotNull(imageData);
        mPersistent = Preconditions.checkNotNull(persistent);
    }

    /**
     * @return the file id on the head unit.
     */
    public SdlFileId getImageId() {
        return mImageId;
    }

    /**
     * @return the image bytes.
     */
    public byte[] getImageData() {
        return mImageData;
    }

    /**
     * @return whether the head unit keeps the file.
     */
    public Persistent getPersistent() {
        return mPersistent;
    }
}
