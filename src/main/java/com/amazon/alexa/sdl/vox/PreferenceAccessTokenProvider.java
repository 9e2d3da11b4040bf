package com.amazon.alexa.sdl.vox;

import android.content.Context;
import android.support.annotation.NonNull;

import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.amazon.alexa.voice.core.processor.superbowl.AccessTokenProvider;
import com.google.common.base.Preconditions;

/**
 * Gives the access token kept in the default shared preferences under
 * {@link Constants#ACCESS_TOKEN_PREFERENCE}.
 */
public class PreferenceAccessTokenProvider implements AccessTokenProvider {
    private static final String TAG = PreferenceAccessTokenProvider.class.getSimpleName();

    private final Context mContext;
    private final PreferenceHelper mPreferenceHelper;

    /**
     * @param context used to open the preferences
     * @param preferenceHelper gives the default shared preferences
     */
    public PreferenceAccessTokenProvider(@NonNull Context context,
                                         @NonNull PreferenceHelper preferenceHelper) {
        mContext = Preconditions.checkNotNull(context);
        mPreferenceHelper = Preconditions.checkNotNull(preferenceHelper);
    }

    /**
     * @return the stored access token, or null when signed out
     */
    @Override
    public String getAccessToken() {
        return mPreferenceHelper.getDefaultSharedPreferences(mContext)
                .getString(Constants.ACCESS_TOKEN_PREFERENCE, null);
    }
}
