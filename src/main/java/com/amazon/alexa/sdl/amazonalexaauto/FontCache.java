package com.amazon.alexa.sdl.amazonalexaauto;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import com.google.common.base.Optional;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads custom fonts from the app's assets once and keeps them for the life of the process.
 * A font name is the file name of the font inside the assets folder {@code fonts/}.
 */
public final class FontCache {

    private static final String TAG = FontCache.class.getSimpleName();
    private static final String FONTS_ASSET_FOLDER = "fonts/";
    private static final Map<String, Typeface> sTypefaces = new HashMap<>();

    private FontCache() { }

    /**
     * Returns the typeface for the given font name, loading it from {@code assets/fonts/<fontName>}
     * on first use.
     *
     * @param context any context; only its assets are used.
     * @param fontName the font's file name inside {@code assets/fonts/}.
     * @return the typeface, or absent when the font cannot be loaded.
     */
    public static synchronized Optional<Typeface> getTypeface(Context context, String fontName) {
        Typeface typeface = sTypefaces.get(fontName);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), FONTS_ASSET_FOLDER + fontName);
            } catch (RuntimeException e) {
                Log.w(TAG, "Font could not be loaded: " + fontName, e);
                return Optional.absent();
            }
            sTypefaces.put(fontName, typeface);
        }
        return Optional.of(typeface);
    }
}
