package com.amazon.alexa.sdl.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.amazon.alexa.sdl.amazonalexaauto.AlexaSdlAutoApplication;
import com.smartdevicelink.proxy.rpc.enums.AudioStreamingState;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import standin.headunit.HeadUnit;

/**
 * Base of the tests that run the app in its host, Robolectric. The host plays the device's part: its media player
 * knows every sound the app opens, and the phone has the companion app installed, as a user's phone does. Each test
 * starts like a fresh process (see {@link FreshProcess}); the application is created after that, so its own start
 * runs as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class HostTestCase {

    /** The app, started by the host. */
    protected AlexaSdlAutoApplication mApp;
    /** The SDL service the host started for the head unit, once connected. */
    protected ServiceController<? extends Service> mSdlService;

    @Before
    public void startHost() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        FreshProcess.clearSingletons();
        beforeAppStart();
        mApp = (AlexaSdlAutoApplication) RuntimeEnvironment.getApplication();
        PackageInfo companionApp = new PackageInfo();
        companionApp.packageName = "com.lexus.oneapp";
        shadowOf(mApp.getPackageManager()).installPackage(companionApp);
        idle();
    }

    @After
    public void stopHost() {
        HeadUnit.getInstance().reset();
        // The process ends with the test: Android destroys the service, so nothing later reaches it.
        if (mSdlService != null) {
            mSdlService.destroy();
        }
    }

    /** What a test sets up before the app starts, such as the voice-service stand-in. */
    protected void beforeAppStart() throws Exception {
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plugs the head unit in: its router broadcast reaches the app's SdlReceiver, and the host starts the service that
     * the receiver asks for, as Android would. The app registers; the head unit then goes to the given level.
     */
    @SuppressWarnings("unchecked")
    protected HeadUnit connectHeadUnit(HMILevel level) throws Exception {
        HeadUnit headUnit = HeadUnit.getInstance();
        headUnit.connect(mApp);
        idle();
        Intent serviceStart = shadowOf(mApp).getNextStartedService();
        mSdlService = Robolectric.buildService(
                (Class<? extends Service>) Class.forName(serviceStart.getComponent().getClassName()), serviceStart)
                .create().startCommand(0, 1);
        idle();
        headUnit.sendHmiStatus(level, AudioStreamingState.AUDIBLE);
        idle();
        return headUnit;
    }

    /** How many receivers are registered in the app's process for a broadcast of the given action. */
    @SuppressWarnings("unchecked")
    protected int localReceivers(String action) throws Exception {
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> receivers = ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(mApp))).get(action);
        return receivers == null ? 0 : receivers.size();
    }

    /** Installs an app whose activities show geo: addresses, as a map app's do. */
    protected void installMapApp(String packageName, String label, String... activities) {
        ShadowPackageManager packageManager = shadowOf(mApp.getPackageManager());
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        packageManager.installPackage(packageInfo);
        for (String activity : activities) {
            ComponentName component = new ComponentName(packageName, activity);
            packageManager.addActivityIfNotPresent(component);
            IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
            geo.addCategory(Intent.CATEGORY_DEFAULT);
            geo.addDataScheme("geo");
            packageManager.addIntentFilterForActivity(component, geo);
        }
    }
}
