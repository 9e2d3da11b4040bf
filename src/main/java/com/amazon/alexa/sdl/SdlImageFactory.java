package com.amazon.alexa.sdl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.amazon.alexa.sdl.data.SdlFileId;
import com.amazon.alexa.sdl.utils.Utilities;

import java.io.ByteArrayOutputStream;

/**
 * Makes {@link SdlImage}s from drawable resources, encoded as PNG.
 */
public class SdlImageFactory {
    private static final String TAG = SdlImageFactory.class.getSimpleName();

    private static final int PNG_QUALITY = 100;

    /**
     * Creates a factory.
     */
    public SdlImageFactory() {
    }

    /**
     * Draws a drawable resource and encodes it as PNG.
     *
     * @param imageId the file id on the head unit.
     * @param drawableResId the drawable resource.
     * @param resources the resources holding it.
     * @param persistent whether the head unit keeps the file.
     * @return the image.
     */
    public SdlImage create(SdlFileId imageId, int drawableResId, Resources resources,
                           SdlImage.Persistent persistent) {
        Drawable drawable = resources.getDrawable(drawableResId, null);
        Bitmap bitmap = drawable instanceof BitmapDrawable
                ? ((BitmapDrawable) drawable).getBitmap()
                : Utilities.bitmapFromDrawable(drawable);
        ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, PNG_QUALITY, pngBytes);
        return new SdlImage(imageId, pngBytes.toByteArray(), persistent);
    }
}
