/*
 * Shows a full-screen lock view that the back button cannot leave and that closes only when a
 * local broadcast with the unlock action arrives. onCreate inflates the layout, registers that
 * receiver, and picks a logo from the vehicle make. On Toyota or Lexus build variants it also
 * builds a voice chrome, and onStart and onStop forward their lifecycle to it. Transition
 * animations are switched off both on entry and on pause.
 */
package com.amazon.alexa.sdl.amazonalexaauto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.amazon.alexa.sdl.RegistrationDataCache;
import com.amazon.alexa.sdl.amazonalexaauto.voicechrome.AlexaVoiceChrome;
import com.amazon.alexa.sdl.common.LocalBroadcaster;
import com.amazon.alexa.sdl.common.build.BuildVariables;
import com.amazon.alexa.sdl.utils.Utilities;
import com.google.common.base.Optional;

public class LockScreenActivity extends AlexaAutoBaseActivity {

    private static final String TAG = LockScreenActivity.class.getSimpleName();
    /**
     * Stays absent unless setupAlexaVoiceChrome creates it, so onStart and onStop skip forwarding
     * on other build variants.
     */
    private Optional<AlexaVoiceChrome> mAlexaVoiceChrome = Optional.absent();

    private final BroadcastReceiver mCloseLockscreenReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Unregisters itself before finishing so that a later unlock broadcast cannot call
            // finish again; onDestroy unregisters it once more.
            new LocalBroadcaster(LockScreenActivity.this).unregisterReceiver(mCloseLockscreenReceiver);
            finish();
        }
    };

    private void setLockscreenLogo() {
        final ImageView lockscreenLogoImageView = findViewById(R.id.lockscreen_logo);

        final String vehicleMake = Utilities.getVehicleMake(RegistrationDataCache.getInstance().getRegistrationData(),
                BuildVariables.getInstance().getBuildVariantName());

        // A String switch throws NullPointerException on a null make and matches case-sensitively,
        // so "toyota" would fall through to the default icon_auto.
        switch (vehicleMake) {
            case "Lexus":
                lockscreenLogoImageView.setImageResource(R.drawable.lexus_logo);
                break;
            case "Toyota":
                lockscreenLogoImageView.setImageResource(R.drawable.toyota_logo);
                break;
            default:
                lockscreenLogoImageView.setImageResource(R.drawable.icon_auto);
        }
    }

    private void setupAlexaVoiceChrome() {
        if (!BuildVariables.getInstance().isToyotaOrLexusVariant()) {
            return;
        }

        // The chrome is bound to the lockscreen fragment container, and setupMuteBar runs only
        // after it has been constructed.
        mAlexaVoiceChrome = Optional.of(new AlexaVoiceChrome(this, R.id.alexa_voice_chrome_lockscreen_fragment));
        mAlexaVoiceChrome.get().setupMuteBar();
    }

    private void setupLogMarkerClickers() {
        // Long clicks on the logos are consumed without further action
        final ImageView avsLogo = findViewById(R.id.avs_connect_logo);
        // Returning true marks the long click as consumed, so no other long-click handling runs on
        // this logo.
        avsLogo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        final ImageView lockscreenLogo = findViewById(R.id.lockscreen_logo);
        lockscreenLogo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing zero for both animation resources shows the lock screen instantly, with no
        // transition.
        overridePendingTransition(0, 0);

        setContentView(R.layout.activity_lockscreen);
        setupLogMarkerClickers();
        // The action string must match the one SdlLockscreenController broadcasts, or the screen
        // never closes.
        new LocalBroadcaster(this).registerReceiver(mCloseLockscreenReceiver, new IntentFilter("com.amazon.alexa.sdl.UNLOCK_ACTION"));
        setLockscreenLogo();
        setupAlexaVoiceChrome();
    }

    @Override
    protected void onDestroy() {
        // No unlock broadcast came while this screen existed.
        new LocalBroadcaster(this).unregisterReceiver(mCloseLockscreenReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Repeated after super.onPause so that leaving the screen is not animated either.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // prevent user from hitting the back button - they should not be able to leave
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mAlexaVoiceChrome.isPresent()) {
            mAlexaVoiceChrome.get().parentActivityStarted();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mAlexaVoiceChrome.isPresent()) {
            mAlexaVoiceChrome.get().parentActivityStopped();
        }
    }
}
