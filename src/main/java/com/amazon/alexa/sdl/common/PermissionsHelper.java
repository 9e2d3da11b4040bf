package com.amazon.alexa.sdl.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/** PermissionsHelper is a helper class capable of calculating if a user has permission to use various parts of the app */
public class PermissionsHelper {
    /**
     * Assesses whether a permission is granted.
     *
     * @param context to use while performing calculations.
     * @param permission string representing the manifest constant for the permission
     * @return boolean representing whether a permission is granted
     */
    public boolean hasPermission(Context context, String permission) {
        // checkSelfPermission returns either PERMISSION_GRANTED or PERMISSION_DENIED, so anything
        // other than granted is reported as false.
        return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, permission);
    }
}
