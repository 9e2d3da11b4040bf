package com.amazon.alexa.sdl.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.amazon.alexa.sdl.amazonalexaauto.AlexaSdlAutoApplication;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Base of the tests that run the app in its host, Robolectric. The host plays the device's part: its media player
 * knows every sound the app opens, and the phone has the companion app installed, as a user's phone does. The
 * application is created after that, so its own start runs as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class HostTestCase {

    /** The app, started by the host. */
    protected AlexaSdlAutoApplication mApp;

    @Before
    public void startHost() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        mApp = (AlexaSdlAutoApplication) RuntimeEnvironment.getApplication();
        PackageInfo companionApp = new PackageInfo();
        companionApp.packageName = "com.lexus.oneapp";
        shadowOf(mApp.getPackageManager()).installPackage(companionApp);
        idle();
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
