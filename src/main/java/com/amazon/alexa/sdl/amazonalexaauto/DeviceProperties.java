package com.amazon.alexa.sdl.amazonalexaauto;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.google.common.base.Preconditions;

import java.util.UUID;

/**
 * The identity of this phone towards the voice service: a serial number made once per install
 * and kept in the default preferences.
 */
public class DeviceProperties {
    private static final String TAG = DeviceProperties.class.getSimpleName();
    private static final String SERIAL_NUMBER_PREFERENCE = "deviceSerialNumber";

    private final String mDeviceSerialNumber;

    /**
     * Reads the serial number, making and storing one on the first run.
     */
    public DeviceProperties(Context context) {
        Preconditions.checkNotNull(context);
        SharedPreferences prefs = new PreferenceHelper().getDefaultSharedPreferences(context);
        String serialNumber = prefs.getString(SERIAL_NUMBER_PREFERENCE, null);
        if (serialNumber == null) {
            serialNumber = UUID.randomUUID().toString();
            prefs.edit().putString(SERIAL_NUMBER_PREFERENCE, serialNumber).apply();
        }
        mDeviceSerialNumber = serialNumber;
    }

    /** @return this install's serial number */
    public String getDeviceSerialNumber() {
        return mDeviceSerialNumber;
    }
}
