/*
 * Checks where a launch from the app's icon leads, judged by the one activity the launcher starts
 * before finishing itself. launch() loads the launcher class named by the package's launch intent,
 * so the manifest's choice of launcher is checked along with the splash logic. The path depends on
 * the "isFirstRun" flag in the app's preference file: when the flag is unset, the tutorial opens
 * with the first-run extra; when it is false, MainActivity opens.
 */
package com.amazon.alexa.sdl.amazonalexaauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.amazon.alexa.sdl.amazonalexaauto.tutorial.ScreenSlideTutorialActivity;
import com.amazon.alexa.sdl.testing.HostTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The launcher: a first run goes into the tutorial's first-run flow, later runs to the entry screen.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SplashScreenActivityTest extends HostTestCase {

    /** Taps the app's icon: the manifest's launcher starts; returns what it opened. */
    private Intent launch() throws Exception {
        // The class comes from the package manager's launch intent rather than being named here,
        // so a manifest that pointed elsewhere would fail the check that follows.
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        idle();
        assertTrue(launcher instanceof SplashScreenActivity);
        // The splash must finish itself, so Back from the next screen does not return to it.
        assertTrue(launcher.isFinishing());
        return shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void firstRunOpensTheTutorialInItsFirstRunFlow() throws Exception {
        Intent next = launch();

        // No preference has been written here, so an unset flag is enough to choose the first-run
        // path.
        assertEquals(ScreenSlideTutorialActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(MainActivity.EXTRA_FIRST_RUN, false));
    }

    @Test
    public void laterRunsOpenTheEntryScreen() throws Exception {
        // commit() writes synchronously, so the flag is stored before the splash reads it.
        mApp.getSharedPreferences("com.amazon.alexa.sdl.sample", Context.MODE_PRIVATE).edit()
                .putBoolean("isFirstRun", false).commit();

        Intent next = launch();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The entry screen gets no first-run extra at all, not one set to false.
        assertFalse(next.hasExtra(MainActivity.EXTRA_FIRST_RUN));
    }
}
