/*
 * Tests the map-app chooser with map apps added to Robolectric's package manager. Each test opens
 * the chooser through its own static startActivity, clicks rows in its list, and checks the saved
 * preferences, the navigation intent the chooser starts and the intent it keeps in a static field.
 * The @After hook clears that static field, so a pick in one test is not still there when the next
 * test begins.
 */
package com.amazon.alexa.sdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.amazon.alexa.sdl.amazonalexaauto.ConnectActivity;
import com.amazon.alexa.sdl.amazonalexaauto.Constants;
import com.amazon.alexa.sdl.navigation.LocationData;
import com.amazon.alexa.sdl.testing.HostTestCase;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.lexus.lexusalexa.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;

/**
 * The map-app chooser: it lists the map apps on the phone, remembers the one picked and starts
 * navigation with it.
 */
public class NavChooserActivityTest extends HostTestCase {

    private static final LocationData DESTINATION = LocationData.builder()
            .latitudeInDegrees(47.6205).longitudeInDegrees(-122.3493).locationName("Space Needle").build();

    private NavChooserActivity mActivity;

    /** The kept navigation lasts as long as the process; the next test starts a fresh one. */
    @After
    public void endProcess() throws Exception {
        // The field is private and static, so it is read by reflection and set with a null owner;
        // if it is renamed, every test fails in this hook.
        java.lang.reflect.Field cached = NavChooserActivity.class.getDeclaredField("sCachedNavIntent");
        cached.setAccessible(true);
        cached.set(null, Optional.absent());
    }

    /** Opens the chooser the way the app does, for {@link #DESTINATION}. */
    private void openChooser() {
        // startActivity only records the intent on the application's shadow; it is fetched back
        // and built by hand, so the activity gets the same extras the app would give it.
        NavChooserActivity.startActivity(mApp, DESTINATION);
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        // setup() runs the activity through create, start and resume before the list is read.
        mActivity = Robolectric.buildActivity(NavChooserActivity.class, intent).setup().get();
        idle();
    }

    private ListView list() {
        return mActivity.findViewById(R.id.nav_app_list);
    }

    private void pick(int position) {
        ListView list = list();
        // performItemClick needs a row view; getView with a null recycled view builds a fresh row,
        // and the position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    @Test
    public void choosingAMapAppStoresItAndStartsNavigation() {
        installMapApp("com.example.maps", "Example Maps", "com.example.maps.MapActivity");
        openChooser();

        // The phone's language writes decimal commas; the address keeps its points.
        Locale phoneLanguage = Locale.getDefault();
        // German formatting writes 47,620500, so with this locale the URI check below fails if the
        // coordinates are formatted in the default locale; the finally block puts the locale back
        // for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            pick(0);
        } finally {
            Locale.setDefault(phoneLanguage);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // The chooser saves the picked app's label and its package under two separate keys.
        assertEquals("Example Maps", prefs.getString("com.amazon.alexa.sdl.DEFAULT_MAP_PREFERENCE", null));
        assertEquals("com.example.maps", prefs.getString("com.amazon.alexa.sdl.DEFAULT_MAP_PACKAGE", null));
        Intent navigation = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // Six decimals are kept: 47.6205 becomes 47.620500 and -122.3493 becomes -122.349300,
        // after the fixed 0,0 point.
        assertEquals(Uri.parse("geo:0,0?q=47.620500,-122.349300"), navigation.getData());
        assertEquals("com.example.maps", navigation.getPackage());
        // After a pick the chooser closes itself.
        assertTrue(mActivity.isFinishing());
        // Kept for the home screen; reading it leaves it there.
        assertEquals(navigation, NavChooserActivity.getCachedNavIntent().get());
        assertEquals(navigation, NavChooserActivity.getCachedNavIntent().get());
    }

    @Test
    public void listsEachMapAppOnceAndNoOtherApps() {
        // One package with two map activities must still make one row, so rows are per package and
        // not per activity.
        installMapApp("com.example.maps", "Example Maps",
                "com.example.maps.MapActivity", "com.example.maps.DirectionsActivity");
        installMapApp("com.example.other", "Other Maps", "com.example.other.Main");
        // This package has a launchable activity but is not set up through installMapApp, so it
        // must not appear in the list.
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        shadowOf(mApp.getPackageManager()).installPackage(notes);
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.example.notes", "com.example.notes.Main"));

        openChooser();

        ListAdapter adapter = list().getAdapter();
        assertEquals(2, adapter.getCount());
        // The row order is not fixed, so the two labels are compared as a set.
        assertEquals(ImmutableSet.of("Example Maps", "Other Maps"),
                ImmutableSet.of(adapter.getItem(0), adapter.getItem(1)));
    }

    @Test
    public void theHomeScreenStartsTheChosenNavigationOnceConnected() {
        installMapApp("com.example.maps", "Example Maps", "com.example.maps.MapActivity");
        openChooser();
        pick(0);
        Intent navigation = NavChooserActivity.getCachedNavIntent().get();

        // The home screen is built as it is for a returning user who has granted microphone
        // permission.
        mApp.getSharedPreferences(Constants.ALEXA_SDL_SAMPLE_PREFERENCES, 0).edit()
                .putBoolean(Constants.IS_FIRST_RUN, false).commit();
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ConnectActivity home = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        idle();
        // Only the connection event makes the home screen start the kept navigation. The started
        // intent is compared by its data and package, not by identity.
        mApp.getConnectionController().onDeviceConnected();
        idle();

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(navigation.getData(), started.getData());
        assertEquals("com.example.maps", started.getPackage());
    }
}
