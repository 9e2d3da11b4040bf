package com.amazon.alexa.sdl.amazonalexaauto;

import android.content.Context;

import com.amazon.alexa.sdl.common.Observable;
import com.amazon.alexa.sdl.utils.Utilities;

/**
 * Tells its observers when the app's required permissions change: true when they have been granted, false when
 * they have been denied. Every report is fired, even one equal to the last.
 */
public class AppPermissionsController {
    private static final String TAG = AppPermissionsController.class.getSimpleName();

    private final Observable<Boolean> mPermissionsChangedObservable;

    /**
     * @param context any context of the app; the observable starts with whether the required permissions are held.
     */
    public AppPermissionsController(Context context) {
        mPermissionsChangedObservable = new Observable<>(Utilities.hasRequiredAppPermissions(context));
    }

    /**
     * @return the observable that fires true or false when the required permissions are granted or denied.
     */
    public Observable<Boolean> getPermissionsChangedObservable() {
        return mPermissionsChangedObservable;
    }

    /**
     * Reports that the required permissions are now granted.
     */
    public void appPermissionsGranted() {
        mPermissionsChangedObservable.fire(true);
    }

    /**
     * Reports that a required permission is now denied.
     */
    public void appPermissionsDenied() {
        mPermissionsChangedObservable.fire(false);
    }
}
