/*
 * Opens ConnectActivity under Robolectric and sends connected and disconnected reports through the
 * application's ConnectionController. It then reads which child each ViewSwitcher shows, which
 * drawable resource the logo came from and whether the bottom container is visible. openHome must
 * run before any view helper, since the helpers read mActivity. Other tests cover the arrow
 * timing, the menu and help buttons, the microphone permission dialog, and the new-version dialog
 * with its metric counters.
 */
package com.amazon.alexa.sdl.amazonalexaauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.amazon.alexa.sdl.amazonalexaauto.tutorial.ScreenSlideTutorialActivity;
import com.amazon.alexa.sdl.connection.ConnectionController;
import com.amazon.alexa.sdl.testing.HostTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/**
 * The home screen: it follows the head unit's connection as the app's connection controller
 * reports it.
 */
public class ConnectActivityTest extends HostTestCase {

    /**
     * Set on each openHome call, so the helpers always read the screen opened last.
     */
    private ConnectActivity mActivity;

    /** Opens the home screen for a returning user (the first-run tutorial is behind them). */
    private void openHome(boolean micGranted) {
        // The first-run flag is stored as false before the screen is built, so the screen opens as
        // it would for a returning user.
        mApp.getSharedPreferences(Constants.ALEXA_SDL_SAMPLE_PREFERENCES, 0).edit()
                .putBoolean(Constants.IS_FIRST_RUN, false).commit();
        // The RECORD_AUDIO grant decides whether the permissions dialog appears on open, as the
        // two permission tests check.
        if (micGranted) {
            shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        } else {
            shadowOf(mApp).denyPermissions(Manifest.permission.RECORD_AUDIO);
        }
        // idle() follows setup() so that work posted while the screen was created has run before
        // any view is read.
        mActivity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        idle();
    }

    private ConnectionController connection() {
        return mApp.getConnectionController();
    }

    private int shownMemo() {
        // The id of the child the switcher currently shows, compared against the expected child's
        // id.
        return ((ViewSwitcher) mActivity.findViewById(R.id.memo_switcher)).getCurrentView().getId();
    }

    private int shownArrow() {
        return ((ViewSwitcher) mActivity.findViewById(R.id.arrow_switcher)).getCurrentView().getId();
    }

    private int makeLogo() {
        ImageView logo = mActivity.findViewById(R.id.lockscreen_logo);
        // Robolectric's drawable shadow gives the resource id the logo was created from, which
        // tells the connected logo from the disconnected icon.
        return shadowOf(logo.getDrawable()).getCreatedFromResId();
    }

    private int bottomVisibility() {
        return mActivity.findViewById(R.id.connect_bottom_container).getVisibility();
    }

    @Test
    public void connectionStateSwitchesTheHomeScreen() {
        openHome(true);
        assertEquals(R.id.connect_arrow, shownArrow());
        assertNotEquals(R.id.connected_memo, shownMemo());

        // idle() after each report lets the screen's response run before the views are read.
        connection().onDeviceConnected();
        idle();
        assertEquals(R.id.connected_memo, shownMemo());
        assertEquals(R.id.arrow_path_connect, shownArrow());
        assertEquals(R.drawable.lexus_logo, makeLogo());
        assertEquals(View.INVISIBLE, bottomVisibility());

        // Disconnecting restores each part of the initial state: arrow shown, connected memo
        // hidden, default icon back, and bottom container visible.
        connection().onDeviceDisconnected();
        idle();
        assertEquals(R.id.connect_arrow, shownArrow());
        assertNotEquals(R.id.connected_memo, shownMemo());
        assertEquals(R.drawable.icon_auto, makeLogo());
        assertEquals(View.VISIBLE, bottomVisibility());
    }

    @Test
    public void whileDisconnectedTheArrowsStepEveryHalfSecond() {
        // The arrows loop for as long as the disconnected state shows, so frames come only as
        // the test lets time pass.
        ShadowChoreographer.setPaused(true);
        openHome(true);
        // The arrow timing in the loop below is counted from this focus report.
        mActivity.onWindowFocusChanged(true);
        View arrow1 = mActivity.findViewById(R.id.arrow_path_1);
        View arrow2 = mActivity.findViewById(R.id.arrow_path_2);
        // Each cycle spans 1500 ms. At 250 ms only arrow 1 shows. By 750 ms arrow 2 shows. By 1250
        // ms both are gone, and 250 ms more ends the cycle. Two cycles show the pattern repeats.
        for (int cycle = 0; cycle < 2; cycle++) {
            pass(250);
            assertEquals(View.VISIBLE, arrow1.getVisibility());
            assertEquals(View.GONE, arrow2.getVisibility());
            pass(500);
            assertEquals(View.VISIBLE, arrow2.getVisibility());
            pass(500);
            assertEquals(View.GONE, arrow1.getVisibility());
            assertEquals(View.GONE, arrow2.getVisibility());
            pass(250);
        }

        connection().onDeviceConnected();
        // The visibilities at the moment of connecting are kept. If they are unchanged 500 ms
        // later, the loop has stopped.
        int[] stopped = {arrow1.getVisibility(), arrow2.getVisibility()};
        pass(500);
        assertEquals(stopped[0], arrow1.getVisibility());
        assertEquals(stopped[1], arrow2.getVisibility());
    }

    /** Lets the time pass, frame by frame. */
    private static void pass(long millis) {
        // Time moves in 10 ms steps, so 250 ms is 25 idleFor calls, each running whatever falls
        // due within its step.
        for (long passed = 0; passed < millis; passed += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void aHomeScreenOpenedWhileConnectedShowsTheConnectedState() {
        // The connection is reported before the screen exists, so the connected state on open must
        // come from the controller's current state.
        connection().onDeviceConnected();
        openHome(true);
        assertEquals(R.id.connected_memo, shownMemo());
        assertEquals(R.id.arrow_path_connect, shownArrow());
        assertEquals(R.drawable.lexus_logo, makeLogo());
    }

    @Test
    public void repeatedReportsOfOneStateKeepTheScreen() {
        openHome(true);
        // Duplicate reports of one state leave the screen on that state.
        connection().onDeviceConnected();
        connection().onDeviceConnected();
        idle();
        assertEquals(R.id.connected_memo, shownMemo());
        connection().onDeviceDisconnected();
        connection().onDeviceDisconnected();
        idle();
        assertEquals(R.id.connect_arrow, shownArrow());
    }

    @Test
    public void menuOpensSettingsAndHelpOpensTheTutorial() {
        openHome(true);
        // getNextStartedActivity removes the intent it returns, so the second assert sees only
        // what the help click started.
        mActivity.findViewById(R.id.menu).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        mActivity.findViewById(R.id.help_icon).performClick();
        assertEquals(ScreenSlideTutorialActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutTheMicrophoneTheHomeScreenSendsTheUserToThePermissions() {
        // With RECORD_AUDIO denied, a RequirePermissionsDialog shows on open, and its positive
        // button leads to the tutorial screen.
        openHome(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog instanceof RequirePermissionsDialog);
        assertTrue(dialog.isShowing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ScreenSlideTutorialActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withTheMicrophoneNoPermissionsDialogShows() {
        openHome(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may be null or a different dialog; instanceof is false for null, so
        // the assert only rules out a showing permissions dialog.
        assertFalse(dialog instanceof RequirePermissionsDialog && dialog.isShowing());
    }

    @Test
    public void aNewerVersionIsOfferedOnceAndEachAnswerIsCounted() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // A stored latest version of 1.0.12 with a message makes the screen show a dialog carrying
        // that message on open.
        prefs.edit().putString("latest-version-android-num", "1.0.12")
                .putString("latest-version-android-message", "A new version is out").commit();
        openHome(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version is out", shadowOf(dialog).getMessage().toString());
        // The neutral button starts an activity whose data is the store link URI, and counts one
        // update answer.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(Uri.parse(com.amazon.alexa.sdl.common.Constants.GOOGLE_PLAY_LINK),
                shadowOf(mActivity).getNextStartedActivity().getData());

        // reset() clears the recorded dialogs, so a null latest dialog proves the second open
        // showed none.
        ShadowAlertDialog.reset();
        openHome(true);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // Clearing new_version_alert_shown lets the dialog show again. Cancelling it counts one
        // later answer, so each counter ends at 1.
        prefs.edit().putBoolean("new_version_alert_shown", false).commit();
        openHome(true);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        SharedPreferences metrics = mApp.getSharedPreferences("com.amazon.alexa.sdl.metrics", 0);
        assertEquals(1, metrics.getInt("UPDATE_OPTION_CHOSEN_FOR_NEW_VERSION_ALERT/MOBILE_APP", 0));
        assertEquals(1, metrics.getInt("LATER_OPTION_CHOSEN_FOR_NEW_VERSION_ALERT/MOBILE_APP", 0));
    }
}
