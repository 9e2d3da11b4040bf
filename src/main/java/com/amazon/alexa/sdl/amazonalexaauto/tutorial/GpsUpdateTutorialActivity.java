/*
 * Hosts the location permission page alone, with a close button that finishes the activity.
 * onCreate reads the first-run extra and passes it to GpsPermissionsTutorialFragment together with
 * a post-GPS-update flag of true. Because of that flag, the fragment finishes this activity once a
 * permission result arrives. The first-run-after-GPS-update preference is cleared as soon as the
 * page is set up.
 */
package com.amazon.alexa.sdl.amazonalexaauto.tutorial;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;

import com.amazon.alexa.sdl.amazonalexaauto.AlexaAutoBaseActivity;
import com.amazon.alexa.sdl.amazonalexaauto.MainActivity;
import com.amazon.alexa.sdl.amazonalexaauto.R;

public class GpsUpdateTutorialActivity extends AlexaAutoBaseActivity {
    private static final String TAG = ScreenSlideTutorialActivity.class.getSimpleName();

    private boolean mIsFirstRun;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // Defaults to false when the launching intent carries no such extra.
        mIsFirstRun = intent.getBooleanExtra(MainActivity.EXTRA_FIRST_RUN, false);

        setupFirstRunAfterGpsUpdateViews();
    }

    private void setupFirstRunAfterGpsUpdateViews() {
        setContentView(R.layout.activity_gps_permission);

        final ImageButton closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });
        GpsPermissionsTutorialFragment gpsPermissionsTutorialFragment = GpsPermissionsTutorialFragment.newInstance(mIsFirstRun, true);
        // The commit runs asynchronously, so the preference below is cleared before the fragment
        // has built its view.
        getSupportFragmentManager().beginTransaction().replace(R.id.page, gpsPermissionsTutorialFragment).commit();

        //Clear the first-run-after-GPS-update flag.
        SharedPreferences prefs = getSharedPreferences("com.amazon.alexa.sdl.sample",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefsEditor = prefs.edit();
        sharedPrefsEditor.putBoolean("isFirstRunAfterGpsUpdate", false).apply();


    }
}
