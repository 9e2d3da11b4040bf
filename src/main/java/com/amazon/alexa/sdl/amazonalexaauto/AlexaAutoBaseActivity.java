package com.amazon.alexa.sdl.amazonalexaauto;

import android.support.v4.app.FragmentActivity;

/**
 * Base activity for the app's activities.
 */

public class AlexaAutoBaseActivity extends FragmentActivity {

}
