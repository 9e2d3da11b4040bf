/*
 * Checks when LockScreenActivity is started and finished. Lock status comes from the application's
 * LockScreenStatusController, set either directly or through driver-distraction notifications from
 * a connected HeadUnit. Started intents are read from the application shadow, which hands each out
 * once, so lockScreenStarted and startedActivities both consume what they read. Before each test
 * the first run is marked as done.
 */
package com.amazon.alexa.sdl.amazonalexaauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.amazon.alexa.sdl.lockscreen.LockScreenStatusController;
import com.amazon.alexa.sdl.lockscreen.LockScreenStatusController.LockScreenStatus;
import com.amazon.alexa.sdl.testing.HostTestCase;
import com.smartdevicelink.proxy.rpc.enums.DriverDistractionState;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import standin.headunit.HeadUnit;

/**
 * The phone's lock screen: shown while the vehicle requires it (the head unit reports the driver distracted) and
 * the app is in use, closed when it no longer does.
 */
public class SdlLockscreenControllerTest extends HostTestCase {

    private LockScreenStatusController mLockStatus;

    @Before
    public void returningUser() {
        mApp.getSharedPreferences(Constants.ALEXA_SDL_SAMPLE_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putBoolean(Constants.IS_FIRST_RUN, false).commit();
        // The application's own controller, so a status set here is the one the lock screen
        // follows.
        mLockStatus = mApp.getLockScreenStatusController();
    }

    // ---- the job ----

    @Test
    public void vehicleRequiringItWhileTheAppIsOpenShowsTheLockScreenUntilItNoLongerDoes() throws Exception {
        Robolectric.buildActivity(ConnectActivity.class).setup();
        HeadUnit headUnit = connectHeadUnit(HMILevel.HMI_FULL);
        // Discards the starts from opening and connecting, so lockScreenStarted finds the one the
        // distraction report causes.
        startedActivities();

        // DD_ON sets the status to REQUIRED. DD_OFF later makes the open lock screen finish.
        headUnit.sendDriverDistraction(DriverDistractionState.DD_ON);
        idle();
        assertEquals(LockScreenStatus.REQUIRED, mLockStatus.getCurrentLockScreenStatus());
        LockScreenActivity lockScreen =
                Robolectric.buildActivity(LockScreenActivity.class, lockScreenStarted()).setup().get();

        headUnit.sendDriverDistraction(DriverDistractionState.DD_OFF);
        idle();
        assertTrue(lockScreen.isFinishing());
    }

    // ---- the rules it rests on ----

    @Test
    public void requiredWhileNotInUseWaitsUntilTheAppIsOpened() {
        // REQUIRED with no screen open starts no lock screen. Opening ConnectActivity then starts
        // it, and lockScreenStarted throws if it did not.
        mLockStatus.updateLockScreenStatus(LockScreenStatus.REQUIRED);
        assertFalse(startedActivities().contains(LockScreenActivity.class.getName()));

        Robolectric.buildActivity(ConnectActivity.class).setup();

        lockScreenStarted();
    }

    @Test
    public void backDoesNotLeaveTheLockScreen() {
        Robolectric.buildActivity(ConnectActivity.class).setup();
        mLockStatus.updateLockScreenStatus(LockScreenStatus.REQUIRED);
        LockScreenActivity lockScreen =
                Robolectric.buildActivity(LockScreenActivity.class, lockScreenStarted()).setup().get();

        // Back is swallowed: the lock screen does not finish.
        lockScreen.onBackPressed();

        assertFalse(lockScreen.isFinishing());
    }

    private Intent lockScreenStarted() {
        // Skips other starts, including intents without a component, until it finds
        // LockScreenActivity. Every intent it passes over is consumed.
        for (Intent intent = shadowOf(mApp).getNextStartedActivity(); intent != null;
                intent = shadowOf(mApp).getNextStartedActivity()) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(LockScreenActivity.class.getName())) {
                return intent;
            }
        }
        throw new AssertionError("the lock screen was not opened");
    }

    private List<String> startedActivities() {
        List<String> names = new ArrayList<>();
        for (Intent intent = shadowOf(mApp).getNextStartedActivity(); intent != null;
                intent = shadowOf(mApp).getNextStartedActivity()) {
            // Intents with no component are listed as null instead of failing on getClassName.
            names.add(intent.getComponent() == null ? null : intent.getComponent().getClassName());
        }
        return names;
    }
}
