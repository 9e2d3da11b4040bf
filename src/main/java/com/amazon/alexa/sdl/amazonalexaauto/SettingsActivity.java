/*
 * Hosts SettingsFragment and sends the user back to MainActivity once a local "authStatusChanged"
 * broadcast reports a logout. Activity results and granted permission results are both passed on
 * to the fragment.
 */
package com.amazon.alexa.sdl.amazonalexaauto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.amazon.alexa.sdl.RuntimePermissionsRequester;
import com.amazon.alexa.sdl.common.LocalBroadcaster;
import com.google.common.collect.ImmutableList;

public class SettingsActivity extends AlexaAutoBaseActivity {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    private BroadcastReceiver mReceiver;
    private LocalBroadcaster mLocalBroadcaster;
    private SettingsFragment mSettingsFragment;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLocalBroadcaster = new LocalBroadcaster(this);

        // when the auth status changes to logged out, destroy this activity
        // and send the user back to the main activity
        mReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // A missing extra counts as logged out, because the default value is false.
                if (intent.getBooleanExtra("isUserLoggedIn", false)) {
                    return;
                }

                Intent loginIntent = new Intent(SettingsActivity.this, MainActivity.class);
                startActivity(loginIntent);
                finish();

                final LocalBroadcaster localBroadcaster = new LocalBroadcaster(SettingsActivity.this);
                // Unregisters itself after finishing; onDestroy unregisters the same receiver
                // again.
                localBroadcaster.unregisterReceiver(this);
            }
        };
        // Registered before the fragment is created, so a logout sent while the fragment is being
        // set up is still caught.
        mLocalBroadcaster.registerReceiver(mReceiver, new IntentFilter("authStatusChanged"));

        mSettingsFragment = new SettingsFragment();

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction().replace(android.R.id.content, mSettingsFragment).commit();
    }

    BroadcastReceiver getLogoutReceiver() {
        return mReceiver;
    }

    @Override
    protected void onDestroy() {
        mLocalBroadcaster.unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result reaches the fragment's location handling; the returned data is not
        // passed on.
        mSettingsFragment.setLocationOn(requestCode, resultCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only a granted first permission is forwarded, to the requester the fragment returns for
        // this request code and permission; a denial or an empty result is dropped here.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ((RuntimePermissionsRequester) mSettingsFragment.getPermissionRequester(
                                              requestCode, ImmutableList.of(permissions[0])).get())
                    .onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
