package com.amazon.alexa.sdl;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Runs an action once a set of runtime permissions is held, asking the user for them first when
 * some are missing.
 */
public class RuntimePermissionsRequester {
    private static final String TAG = RuntimePermissionsRequester.class.getSimpleName();

    private final List<String> mPermissions;
    private final Activity mActivity;
    private final int mRequestCode;
    private final Runnable mOnGranted;

    /**
     * @param permissions the permissions the action needs
     * @param activity the activity that asks and receives the result
     * @param requestCode the request code the result comes back with
     * @param onGranted the action to run once every permission is held
     */
    public RuntimePermissionsRequester(List<String> permissions, Activity activity, int requestCode,
                                       Runnable onGranted) {
        mPermissions = ImmutableList.copyOf(Preconditions.checkNotNull(permissions));
        mActivity = Preconditions.checkNotNull(activity);
        mRequestCode = requestCode;
        mOnGranted = Preconditions.checkNotNull(onGranted);
    }

    /**
     * Runs the action if every permission is held; otherwise asks for the permissions. The answer
     * comes to the activity's onRequestPermissionsResult.
     */
    public void runActionOrRequestPermissions() {
        if (areAllPermissionsGranted()) {
            mOnGranted.run();
        } else {
            ActivityCompat.requestPermissions(mActivity,
                    mPermissions.toArray(new String[0]), mRequestCode);
        }
    }

    /**
     * Runs the action when the result is for this requester's request code and grants every
     * permission asked for.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != mRequestCode || grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        mOnGranted.run();
    }

    private boolean areAllPermissionsGranted() {
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
