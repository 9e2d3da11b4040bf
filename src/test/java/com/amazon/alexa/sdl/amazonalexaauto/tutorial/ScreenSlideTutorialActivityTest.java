/*
 * Drives the tutorial activity through the clicks, swipes and system answers a user would give,
 * then reads pager position, button labels and preferences. There are two entry points: the home
 * screen's help icon or permission dialog (after openHome marks a returning user), and the splash
 * screen on a first run (openFromLauncher). Permission answers are faked by
 * answerPermissionRequest, which takes the tutorial's pending request, applies the chosen grants
 * to the shadow application, and returns the result to the tutorial. Progress is recorded in two
 * stores: isFirstRun in the app preference file, and loginStatus, menu_wakeword and menu_location
 * in the default preferences.
 */
package com.amazon.alexa.sdl.amazonalexaauto.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ViewSwitcher;

import com.amazon.alexa.sdl.amazonalexaauto.ConnectActivity;
import com.amazon.alexa.sdl.amazonalexaauto.MainActivity;
import com.amazon.alexa.sdl.amazonalexaauto.R;
import com.amazon.alexa.sdl.amazonalexaauto.SplashScreenActivity;
import com.amazon.alexa.sdl.amazonalexaauto.views.SwipeToggleViewPager;
import com.amazon.alexa.sdl.testing.HostTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The tutorial in its two modes, as a user goes through it: swiping its pages and closing it, and the first run
 * with Next and Back up to sign-in; and its permission page, whose grants turn on their features.
 */
public class ScreenSlideTutorialActivityTest extends HostTestCase {

    /**
     * The preference file that holds isFirstRun; the feature switches and login status live in the
     * default preferences instead.
     */
    private static final String APP_PREFERENCES = "com.amazon.alexa.sdl.sample";
    /** The extras of the system's permission dialog: the permissions asked for, and the user's answers. */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    /**
     * One result per name, in the same order as the names array.
     */
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    // ---- the jobs ----

    @Test
    public void swipeTutorialOpenedFromHelpTurnsPagesAndCloses() {
        // With the microphone already allowed, the home screen raises no permission prompt, so the
        // help icon is the only thing that starts the tutorial.
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ConnectActivity home = openHome();
        home.findViewById(R.id.help_icon).performClick();
        // openHome has already drained the started-activity queue, so the next entry is the one
        // the help icon started.
        ScreenSlideTutorialActivity tutorial = open(shadowOf(mApp).getNextStartedActivity());

        SwipeToggleViewPager pager = tutorial.findViewById(R.id.pager);
        TabLayout dots = tutorial.findViewById(R.id.pager_dots);
        // The four dots match the four pages, and in this mode swiping moves both the pager and
        // the selected dot.
        assertEquals(4, dots.getTabCount());
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, dots.getSelectedTabPosition());
        swipeLeft(pager);
        assertEquals(2, pager.getCurrentItem());

        tutorial.findViewById(R.id.close_button).performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void firstRunTutorialGoesThroughItsPagesToSignIn() {
        ScreenSlideTutorialActivity tutorial = openFromLauncher();
        SwipeToggleViewPager pager = tutorial.findViewById(R.id.pager);
        Button next = tutorial.findViewById(R.id.next_button);

        // Permissions: Next asks for them and waits until the user has allowed them.
        next.performClick();
        // Next has only started the system request, so the page stays until the answer comes back.
        assertEquals(0, pager.getCurrentItem());
        answerPermissionRequest(tutorial, true, true);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(tutorial.getString(R.string.next_button_text), next.getText().toString());

        // Bluetooth, then the sign-in page.
        next.performClick();
        assertEquals(2, pager.getCurrentItem());
        // On the last page, the Next button's label changes to sign-in.
        assertEquals(tutorial.getString(R.string.signin_text), next.getText().toString());
        next.performClick();
        // Lets the sign-in work posted to the main thread run before the results are checked.
        idle();

        assertTrue(tutorial.isFinishing());
        // The default values are the opposite of the expected ones, so a key that was never
        // written fails the assertion.
        assertFalse(appPreferences().getBoolean("isFirstRun", true));
        assertTrue(defaultPreferences().getBoolean("loginStatus", false));
        // startedActivities drains the whole queue, so ConnectActivity is found even if other
        // activities were started first.
        assertTrue(startedActivities().contains(ConnectActivity.class.getName()));
    }

    @Test
    public void permissionGrantedOnItsPageSetsItsPreference() {
        openHome();
        // The home screen's prompt for the microphone starts the tutorial on its permission page
        // when its positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ScreenSlideTutorialActivity tutorial = open(shadowOf(mApp).getNextStartedActivity());
        // The receiver is registered before the request, so the broadcast sent when the answer
        // arrives is caught.
        List<Intent> broadcasts = recordLocalBroadcasts("appPermissionsChanged");

        tutorial.findViewById(R.id.enable_permissions_btn).performClick();
        // Microphone allowed, location denied.
        answerPermissionRequest(tutorial, true, false);

        assertTrue(defaultPreferences().getBoolean("menu_wakeword", false));
        assertFalse(defaultPreferences().getBoolean("menu_location", false));
        // The broadcast reports the required permissions as granted while location is denied, so
        // location is not among the required ones.
        assertTrue(broadcasts.get(0).getBooleanExtra("areRequiredPermissionsGranted", false));
        SwipeToggleViewPager pager = tutorial.findViewById(R.id.pager);
        // While location is still denied, the pager does not move on.
        assertEquals(0, pager.getCurrentItem());

        // A second click must start a new request, since answerPermissionRequest takes the next
        // request the tutorial started.
        tutorial.findViewById(R.id.enable_permissions_btn).performClick();
        answerPermissionRequest(tutorial, true, true);

        assertTrue(defaultPreferences().getBoolean("menu_location", false));
        ViewSwitcher button = tutorial.findViewById(R.id.permissions_btn_viewswitcher);
        // The switcher's second child is shown once both permissions are held.
        assertEquals(1, button.getDisplayedChild());
        assertEquals(1, pager.getCurrentItem());
    }

    // ---- the rules they rest on ----

    @Test
    public void firstRunPagesMoveOnlyByTheButtons() {
        ScreenSlideTutorialActivity tutorial = openFromLauncher();
        SwipeToggleViewPager pager = tutorial.findViewById(R.id.pager);

        swipeLeft(pager);
        // In first-run mode a swipe leaves the pager on page 0.
        assertEquals(0, pager.getCurrentItem());

        // The permission page's own button asks for permissions in the same way Next does.
        tutorial.findViewById(R.id.enable_permissions_btn).performClick();
        answerPermissionRequest(tutorial, true, true);
        assertEquals(1, pager.getCurrentItem());
        tutorial.findViewById(R.id.back_button).performClick();
        assertEquals(0, pager.getCurrentItem());
        // Back on page 0 has no page to return to, so it finishes the tutorial.
        tutorial.findViewById(R.id.back_button).performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void firstRunNextMovesOnAtOnceOnlyWhenThePermissionsAreHeld() {
        ScreenSlideTutorialActivity tutorial = openFromLauncher();
        tutorial.findViewById(R.id.next_button).performClick();
        // The request was started but never answered, so the page has not moved.
        assertEquals(0, ((SwipeToggleViewPager) tutorial.findViewById(R.id.pager)).getCurrentItem());

        // Allowed since; the next launch shows the first-run tutorial's Permissions page again.
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        // isFirstRun was never set to false, so the splash takes the first-run path again.
        tutorial = openFromLauncher();
        SwipeToggleViewPager pager = tutorial.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        tutorial.findViewById(R.id.next_button).performClick();

        // With both permissions held, Next moves at once without asking the system.
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void permissionsHeldBeforeThePageTurnBothFeaturesOn() {
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectActivity home = openHome();

        home.findViewById(R.id.help_icon).performClick();
        ScreenSlideTutorialActivity tutorial = open(shadowOf(mApp).getNextStartedActivity());

        // Both switches are on without any request being answered, so the tutorial reads
        // permissions that are already held.
        assertTrue(defaultPreferences().getBoolean("menu_wakeword", false));
        assertTrue(defaultPreferences().getBoolean("menu_location", false));
        ViewSwitcher button = tutorial.findViewById(R.id.permissions_btn_viewswitcher);
        assertEquals(1, button.getDisplayedChild());
    }

    @Test
    public void signInWaitsForAnInternetConnection() {
        ScreenSlideTutorialActivity tutorial = openFromLauncher();
        SwipeToggleViewPager pager = tutorial.findViewById(R.id.pager);
        Button next = tutorial.findViewById(R.id.next_button);
        tutorial.findViewById(R.id.enable_permissions_btn).performClick();
        answerPermissionRequest(tutorial, true, true);
        next.performClick();
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        next.performClick();
        idle();

        assertEquals(2, pager.getCurrentItem());
        assertFalse(tutorial.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The default is true, so the check passes whether the flag is unset or true, and fails
        // only if sign-in had written false.
        assertTrue(appPreferences().getBoolean("isFirstRun", true));
    }

    // ---- helpers ----

    /**
     * A returning user starts the app from the launcher and is at the home screen (it asks for the microphone when
     * that isn't allowed).
     */
    private ConnectActivity openHome() {
        // Marks a returning user, so the splash does not open the first-run tutorial.
        appPreferences().edit().putBoolean("isFirstRun", false).commit();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The home screen is built directly, not from the splash's intent.
        ConnectActivity home = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        idle();
        // Drains everything started so far, so the caller's next read of the queue sees only what
        // it triggers itself.
        startedActivities();
        return home;
    }

    /** The first start of the app: the launcher opens the tutorial in its first-run mode. */
    private ScreenSlideTutorialActivity openFromLauncher() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent started = shadowOf(mApp).getNextStartedActivity();
        // Guards against running a first-run test against the tutorial's swipe mode.
        assertTrue(started.getBooleanExtra(MainActivity.EXTRA_FIRST_RUN, false));
        return open(started);
    }

    private static ScreenSlideTutorialActivity open(Intent intent) {
        ScreenSlideTutorialActivity tutorial =
                Robolectric.buildActivity(ScreenSlideTutorialActivity.class, intent).setup().get();
        idle();
        return tutorial;
    }

    /** The user answers the system's permission dialog, which the page opened; the system tells the app. */
    private void answerPermissionRequest(ScreenSlideTutorialActivity tutorial, boolean mic, boolean location) {
        // The system's permission dialog appears as an activity the tutorial started for a result.
        ShadowActivity.IntentForResult dialog = shadowOf(tutorial).getNextStartedActivityForResult();
        String[] permissions = dialog.intent.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[permissions.length];
        for (int i = 0; i < results.length; i++) {
            // RECORD_AUDIO follows mic, ACCESS_FINE_LOCATION follows location, and any other
            // permission is denied; for example, names [RECORD_AUDIO, ACCESS_FINE_LOCATION] with
            // mic true and location false give results [GRANTED, DENIED].
            boolean granted = permissions[i].equals(Manifest.permission.RECORD_AUDIO) ? mic
                    : permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) && location;
            if (granted) {
                // The grant is also applied to the shadow application, so later permission checks
                // agree with the answer the tutorial receives.
                shadowOf(mApp).grantPermissions(permissions[i]);
            } else {
                shadowOf(mApp).denyPermissions(permissions[i]);
            }
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Returns the answer through the intent that was started, carrying the names and results
        // in matching order.
        shadowOf(tutorial).receiveResult(dialog.intent, Activity.RESULT_OK,
                new Intent().putExtra(PERMISSION_NAMES, permissions).putExtra(PERMISSION_RESULTS, results));
        idle();
    }

    /** Drags a finger from the right of the pager to its left, as a user turns a page. */
    private static void swipeLeft(View pager) {
        // For a pager 1080 wide, the drag runs at mid-height from x=972 to x=108.
        float y = pager.getHeight() / 2f;
        float from = pager.getWidth() * 0.9f;
        float to = pager.getWidth() * 0.1f;
        long downTime = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Each of the ten moves covers a tenth of the way, 20 ms apart; with the numbers
            // above, step 5 is at 972 + (108 − 972) × 5 / 10 = 540.
            float x = from + (to - from) * step / 10;
            pager.dispatchTouchEvent(
                    MotionEvent.obtain(downTime, downTime + step * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The finger lifts 20 ms after the last move, which came at 200 ms.
        pager.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 220, MotionEvent.ACTION_UP, to, y, 0));
        idle();
    }

    private List<Intent> recordLocalBroadcasts(String action) {
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents are kept in arrival order, so index 0 is the first broadcast.
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    private List<String> startedActivities() {
        List<String> names = new ArrayList<>();
        // Reads the queue until it returns null, leaving it empty.
        for (Intent intent = shadowOf(mApp).getNextStartedActivity(); intent != null;
                intent = shadowOf(mApp).getNextStartedActivity()) {
            // An intent with no component is recorded as null, so the list keeps one entry per
            // started intent.
            names.add(intent.getComponent() == null ? null : intent.getComponent().getClassName());
        }
        return names;
    }

    private SharedPreferences appPreferences() {
        return mApp.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    private SharedPreferences defaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mApp);
    }
}
