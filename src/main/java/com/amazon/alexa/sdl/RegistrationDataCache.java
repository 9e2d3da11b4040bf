package com.amazon.alexa.sdl;

import android.content.Context;

import com.amazon.alexa.sdl.common.Constants;
import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 * Holds the registration data of the current head unit for the whole process. The HMI software
 * version is also kept in the default preferences under {@link Constants#HMI_SOFTWARE_VERSION}, so it
 * can be shown after the head unit has gone.
 */
public class RegistrationDataCache {
    private static final String TAG = RegistrationDataCache.class.getSimpleName();

    private static final RegistrationDataCache INSTANCE = new RegistrationDataCache();

    private volatile Optional<RegistrationData> mRegistrationData = Optional.absent();

    private RegistrationDataCache() {
    }

    /**
     * @return the process-wide cache.
     */
    public static RegistrationDataCache getInstance() {
        return INSTANCE;
    }

    /**
     * @return the registration data last stored, if any.
     */
    public Optional<RegistrationData> getRegistrationData() {
        return mRegistrationData;
    }

    /**
     * Stores new registration data, and its HMI version string (when present) in the preferences.
     *
     * @param context a context for the preferences.
     * @param registrationData the registration data.
     */
    public void updateRegistrationData(Context context, RegistrationData registrationData) {
        mRegistrationData = Optional.of(Preconditions.checkNotNull(registrationData));
        Optional<String> hmiVersion = registrationData.getHMIVersionString();
        if (hmiVersion.isPresent()) {
            new PreferenceHelper().getDefaultSharedPreferences(context).edit()
                    .putString(Constants.HMI_SOFTWARE_VERSION, hmiVersion.get())
                    .apply();
        }
    }
}
