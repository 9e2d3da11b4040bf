package com.amazon.alexa.sdl.amazonalexaauto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.amazon.alexa.sdl.amazonalexaauto.authorization.AmazonLoginHandler;
import com.amazon.alexa.sdl.amazonalexaauto.tutorial.ScreenSlideTutorialActivity;

/**
 * The launcher. On the first run it opens the tutorial in its first-run flow, which ends in
 * sign-in; on later runs it opens the entry screen. It then finishes.
 */
public class SplashScreenActivity extends AlexaAutoBaseActivity {
    private static final String TAG = SplashScreenActivity.class.getSimpleName();
    private static final String FIRST_RUN_PREFERENCES = "com.amazon.alexa.sdl.sample";
    private static final String IS_FIRST_RUN = "isFirstRun";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tutorial's sign-in page uses the login handler, and MainActivity is not on that path.
        if (!AmazonLoginHandler.getInstance().isPresent()) {
            AmazonLoginHandler.createInstance(this);
        }

        // The tutorial clears the flag once the user gets through it.
        SharedPreferences prefs = getSharedPreferences(FIRST_RUN_PREFERENCES, Context.MODE_PRIVATE);
        Intent next;
        if (prefs.getBoolean(IS_FIRST_RUN, true)) {
            next = new Intent(this, ScreenSlideTutorialActivity.class);
            next.putExtra(MainActivity.EXTRA_FIRST_RUN, true);
        } else {
            next = new Intent(this, MainActivity.class);
        }
        startActivity(next);
        finish();
    }
}
