/*
 * Exercises MainActivity as opened under Robolectric. It covers a missing companion package, "Get
 * started" with and without an active network, and the preferences and authStatusChanged
 * broadcasts that sign-in and sign-out produce. It also covers a version file, named by a system
 * property, that leads to AlertActivity. The application shadow hands out each started intent
 * once, so tests drain it before the action they check. The property is cleared after every test,
 * so no version data reaches the next.
 */
package com.amazon.alexa.sdl.amazonalexaauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.amazon.alexa.sdl.amazonalexaauto.authorization.AmazonLoginHandler;
import com.amazon.alexa.sdl.testing.HostTestCase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The entry screen: the companion-app check, "Get started" with and without internet, sign-in and
 * sign-out, and the version check that can require an update.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainActivityTest extends HostTestCase {

    /**
     * Name of the system property the version test points at its JSON file. forgetVersionData
     * removes it after each test.
     */
    private static final String LAMBDA_RESPONSE = "standin.lambda.response";

    @After
    public void forgetVersionData() {
        System.clearProperty(LAMBDA_RESPONSE);
    }

    private static MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void tapGetStarted(MainActivity activity) {
        activity.findViewById(R.id.get_started_button).performClick();
        idle();
    }

    /** The activities started since the last call, by class name. */
    private List<String> startedActivities() {
        List<String> names = new ArrayList<>();
        // Drains the queue: each getNextStartedActivity call removes one intent, so a second drain
        // right after returns an empty list.
        for (Intent intent = shadowOf(mApp).getNextStartedActivity(); intent != null;
                intent = shadowOf(mApp).getNextStartedActivity()) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    private List<Boolean> recordAuthStatus() {
        final List<Boolean> received = new ArrayList<>();
        // Collects the isUserLoggedIn extra of every authStatusChanged local broadcast in arrival
        // order, with false when the extra is absent. The returned list keeps filling, so tests
        // read it after the action.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getBooleanExtra("isUserLoggedIn", false));
            }
        }, new IntentFilter("authStatusChanged"));
        return received;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mApp);
    }

    @Test
    public void missingCompanionAppOpensItsScreen() {
        // Without this package installed, the entry screen finishes itself and starts
        // CompanionAppRequiredActivity.
        shadowOf(mApp.getPackageManager()).removePackage("com.lexus.oneapp");

        MainActivity activity = open();

        assertTrue(activity.isFinishing());
        assertEquals(CompanionAppRequiredActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void getStartedOfflineShowsTheNoInternetDialog() {
        // With no active network set, the tap below runs with the device offline.
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity activity = open();
        // Called once to discard whatever open() started, so the later check sees only the tap's
        // starts.
        startedActivities();

        tapGetStarted(activity);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(R.string.no_internet_dialog_message), shadowOf(dialog).getMessage().toString());
        // Offline, the tap starts nothing and leaves loginStatus unset.
        assertTrue(startedActivities().isEmpty());
        assertFalse(prefs().getBoolean("loginStatus", false));
    }

    @Test
    public void getStartedOnlineSignsInAndOpensHome() {
        List<Boolean> authStatus = recordAuthStatus();
        MainActivity activity = open();
        startedActivities();

        tapGetStarted(activity);

        // Online, one tap starts ConnectActivity, stores loginStatus true and an access token, and
        // broadcasts a single signed-in status.
        assertEquals(List.of(ConnectActivity.class.getName()), startedActivities());
        assertTrue(prefs().getBoolean("loginStatus", false));
        assertNotNull(prefs().getString("accessToken", null));
        assertEquals(List.of(true), authStatus);

        // A returning user, signed in and online, goes home without a tap.
        open();
        // Opening again with the stored sign-in starts ConnectActivity at once.
        assertEquals(List.of(ConnectActivity.class.getName()), startedActivities());
    }

    @Test
    public void signOutClearsWhatSignInSet() {
        List<Boolean> authStatus = recordAuthStatus();
        tapGetStarted(open());
        startedActivities();

        // Sign-out through the handler's instance undoes each piece: loginStatus goes false, the
        // token is removed, and a false status follows the earlier true.
        AmazonLoginHandler.getInstance().get().logout();
        idle();

        assertFalse(prefs().getBoolean("loginStatus", true));
        assertNull(prefs().getString("accessToken", null));
        assertEquals(List.of(true, false), authStatus);
        // The entry screen now stays.
        open();
        // With loginStatus false, the entry screen starts nothing on open.
        assertTrue(startedActivities().isEmpty());
    }

    @Test
    public void requiredUpdateOpensTheAlert() throws Exception {
        File versions = File.createTempFile("versions", ".json");
        versions.deleteOnExit();
        // The recommended version is 1.1.0 and the minimum is 1.0.12. The alert below carries the
        // minimum's message.
        Files.write(versions.toPath(), ("{\"recommended-version-android\": {\"version-number\": \"1.1.0\","
                + " \"update-message\": \"A new version is out.\"}, \"minimum-version-android\":"
                + " {\"version-number\": \"1.0.12\", \"update-message\": \"Update the app to go on.\"}}")
                .getBytes(StandardCharsets.UTF_8));
        // The property is set before open(), so the check started by open() can find the file.
        System.setProperty(LAMBDA_RESPONSE, versions.getPath());
        open();

        // The check runs on its own thread.
        Intent alert = null;
        // Polls up to 250 rounds of 20 ms, about 5 seconds, idling the main looper each round so
        // results posted back from the check's thread are handled.
        for (int wait = 0; alert == null && wait < 250; wait++) {
            Thread.sleep(20);
            idle();
            alert = shadowOf(mApp).getNextStartedActivity();
        }

        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        // The alert screen is built from the very intent that was started, so its extras reach it.
        ActivityController<AlertActivity> screen = Robolectric.buildActivity(AlertActivity.class, alert).setup();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update the app to go on.", shadowOf(dialog).getMessage().toString());

        // The screen goes off and on: one dialog shows, and none is left when the screen goes.
        screen.pause().resume();
        // After pause and resume the first dialog is gone and a new one shows, so only one is on
        // screen. Destroying the screen leaves the latest dialog dismissed.
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        screen.pause().stop().destroy();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
