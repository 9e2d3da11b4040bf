/*
 * Opens SettingsActivity under Robolectric and drives SettingsFragment's preference items by key.
 * It covers pages that replace the fragment in android.R.id.content, the stored map choice, and
 * the app-details intent. It also covers the hands-free switch with its microphone permission
 * flow, sign-out, and which items exist. page() reads whatever fragment currently fills the
 * content container, so after an item opens a page, settings() fails its cast. HostPdfEngine, a
 * Robolectric shadow for PdfProcessor, lets the bundled PDF load by reading page sizes from the
 * file and painting every page white.
 */
package com.amazon.alexa.sdl.amazonalexaauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.amazon.alexa.sdl.amazonalexaauto.authorization.AmazonLoginHandler;
import com.amazon.alexa.sdl.amazonalexaauto.views.PdfRendererFragment;
import com.amazon.alexa.sdl.amazonalexaauto.views.ThingsToTryViewFragment;
import com.amazon.alexa.sdl.amazonalexaauto.views.WebViewFragmentHelper;
import com.amazon.alexa.sdl.common.LocalBroadcaster;
import com.amazon.alexa.sdl.testing.HostTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The settings screen: each item does its job, through the screen the app shows (SettingsActivity
 * holding SettingsFragment over R.xml.settings).
 */
public class SettingsFragmentTest extends HostTestCase {

    /**
     * Keys for the stored default map name and package; the erase item must remove both.
     */
    private static final String MAP_NAME_KEY = "com.amazon.alexa.sdl.DEFAULT_MAP_PREFERENCE";
    private static final String MAP_PACKAGE_KEY = "com.amazon.alexa.sdl.DEFAULT_MAP_PACKAGE";

    /**
     * Set by openSettings; every helper reads the activity opened last.
     */
    private SettingsActivity mActivity;

    private void openSettings() {
        mActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
    }

    private SettingsFragment settings() {
        return (SettingsFragment) page();
    }

    /** The page shown: the settings, or the page an item opened over them. */
    private Fragment page() {
        return mActivity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference item(String key) {
        return settings().findPreference(key);
    }

    private void click(String key) {
        // Clicks through the preference's own performClick with the root screen, then idles so the
        // resulting page or dialog is in place.
        item(key).performClick(settings().getPreferenceScreen());
        idle();
    }

    private String loadedUrl() {
        // Casts the opened page's root view to WebView, so it fails for pages of other kinds.
        return shadowOf((WebView) page().getView()).getLastLoadedUrl();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mApp);
    }

    private SwitchPreference wakeWordSwitch() {
        return (SwitchPreference) item("menu_wakeword");
    }

    private static String latestDialogMessage() {
        // Fails unless the latest dialog is showing, then returns its message text.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    // ---- pages ----

    @Test
    public void termsOpenTheTermsWebPage() {
        openSettings();
        click("menu_terms_and_conditions");
        assertTrue(page() instanceof WebViewFragmentHelper);
        // The terms page loads the URL held in the terms string resource.
        assertEquals(mApp.getString(R.string.amazon_terms_and_conditions_url), loadedUrl());
    }

    @Test
    public void helpOpensTheHelpWebPage() {
        openSettings();
        click("menu_help");
        assertTrue(page() instanceof WebViewFragmentHelper);
        assertEquals(mApp.getString(R.string.help_text_url), loadedUrl());
    }

    @Test
    public void legalNoticesOpenTheBundledPage() throws Exception {
        openSettings();
        click("menu_legal_notices");
        assertTrue(page() instanceof WebViewFragmentHelper);
        // Opening the asset confirms that About.html ships in the assets the page loads from.
        assertEquals("file:///android_asset/About.html", loadedUrl());
        mApp.getAssets().open("About.html").close();
    }

    @Test
    @Config(shadows = HostPdfEngine.class)
    public void manufacturerTermsShowTheBundledDocument() {
        // Runs AsyncTask work inline on the calling thread, so the document is loaded and drawn by
        // the time the click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        openSettings();
        click("menu_manufacturer_terms_and_conditions");
        assertTrue(page() instanceof PdfRendererFragment);
        // The page is added under the tag pdf_renderer.
        assertEquals("pdf_renderer", page().getTag());

        // The one page of the bundled document, drawn at four times its size; no page to turn to.
        ImageView image = page().getView().findViewById(R.id.image);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The shadow reads the page as 612 by 792 from its MediaBox, and the bitmap is four times
        // each side: 2448 by 3168.
        assertEquals(612 * 4, shown.getWidth());
        assertEquals(792 * 4, shown.getHeight());
        // With one page, both paging buttons are disabled.
        assertFalse(page().getView().findViewById(R.id.previous_page).isEnabled());
        assertFalse(page().getView().findViewById(R.id.next_page).isEnabled());
    }

    @Test
    public void thingsToTryOpensItsPage() {
        openSettings();
        click("menu_things_to_try");
        assertTrue(page() instanceof ThingsToTryViewFragment);
        ExpandableListView categories = page().getView().findViewById(R.id.expandablelistview_things_to_try);
        // The list shows one group per entry in the things_to_try_categories array.
        assertEquals(mApp.getResources().getStringArray(R.array.things_to_try_categories).length,
                categories.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void backFromAPageShowsTheSettingsAgain() {
        openSettings();
        click("menu_help");
        // Popping the back stack returns to SettingsFragment, so opening a page adds it to the
        // back stack.
        mActivity.getFragmentManager().popBackStackImmediate();
        assertTrue(page() instanceof SettingsFragment);
    }

    @Test
    public void webPagesWaitForAnInternetConnection() {
        // With no active network, neither web page opens. The settings stay, and the no-internet
        // dialog shows. Clicking two items checks both paths.
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        openSettings();
        click("menu_terms_and_conditions");
        click("menu_help");
        assertTrue(page() instanceof SettingsFragment);
        assertEquals(mApp.getString(R.string.no_internet_dialog_message), latestDialogMessage());
    }

    // ---- erase default map app ----

    @Test
    public void eraseDefaultMapAppForgetsTheChoice() {
        // A stored name and package enable the erase item. Erasing removes both keys, disables the
        // item and shows the reset message.
        prefs().edit().putString(MAP_NAME_KEY, "Maps").putString(MAP_PACKAGE_KEY, "com.example.maps").commit();
        openSettings();
        assertTrue(item("menu_erase_default_map_app").isEnabled());

        click("menu_erase_default_map_app");

        assertFalse(prefs().contains(MAP_NAME_KEY));
        assertFalse(prefs().contains(MAP_PACKAGE_KEY));
        assertFalse(item("menu_erase_default_map_app").isEnabled());
        assertEquals(mApp.getString(R.string.map_app_reset_dialog_message), latestDialogMessage());
    }

    @Test
    public void eraseDefaultMapAppIsOffWhileNoMapAppIsChosen() {
        openSettings();
        // Without stored map keys, the item starts disabled.
        assertFalse(item("menu_erase_default_map_app").isEnabled());
    }

    // ---- manage permissions ----

    @Test
    public void managePermissionsOpensTheAppsSystemPage() {
        openSettings();
        click("menu_manage_permissions_text");
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        // The intent opens this app's details page by package URI. Other flags may also be set, so
        // only the NEW_TASK and CLEAR_TASK bits are compared.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(Uri.parse("package:" + mApp.getPackageName()), intent.getData());
        int taskFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(taskFlags, intent.getFlags() & taskFlags);
    }

    // ---- hands-free switch ----

    @Test
    public void handsFreeTurnsOnAtOnceWithTheMicrophonePermission() {
        // With the permission granted, a click turns the switch on, stores true and makes no
        // permission request.
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        openSettings();
        click("menu_wakeword");
        assertTrue(wakeWordSwitch().isChecked());
        assertTrue(prefs().getBoolean("menu_wakeword", false));
        assertNull(shadowOf(mActivity).getLastRequestedPermission());
    }

    @Test
    public void handsFreeAsksForTheMicrophoneAndTurnsOnOnceGranted() {
        shadowOf(mApp).denyPermissions(Manifest.permission.RECORD_AUDIO);
        openSettings();
        click("menu_wakeword");

        assertFalse(wakeWordSwitch().isChecked());
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        // Without the permission, the click leaves the switch off and requests RECORD_AUDIO with
        // request code 2.
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        mActivity.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // A granted result for code 2 turns the switch on and stores true.
        assertTrue(wakeWordSwitch().isChecked());
        assertTrue(prefs().getBoolean("menu_wakeword", false));
    }

    @Test
    public void handsFreeStaysOffWhenTheMicrophoneIsRefused() {
        shadowOf(mApp).denyPermissions(Manifest.permission.RECORD_AUDIO);
        openSettings();
        click("menu_wakeword");
        // A denied result for code 2 leaves the switch off and stores no true.
        mActivity.onRequestPermissionsResult(2, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(wakeWordSwitch().isChecked());
        assertFalse(prefs().getBoolean("menu_wakeword", false));
    }

    @Test
    public void handsFreeTurnsOffAndStoresIt() {
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A stored true shows checked on open, and a click turns it off and stores false.
        prefs().edit().putBoolean("menu_wakeword", true).commit();
        openSettings();
        assertTrue(wakeWordSwitch().isChecked());
        click("menu_wakeword");
        assertFalse(wakeWordSwitch().isChecked());
        assertFalse(prefs().getBoolean("menu_wakeword", true));
    }

    @Test
    public void handsFreeShowsOffForAStoredOnWithoutThePermission() {
        shadowOf(mApp).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Without the microphone permission, a stored true is not shown as on.
        prefs().edit().putBoolean("menu_wakeword", true).commit();
        openSettings();
        assertFalse(wakeWordSwitch().isChecked());
    }

    @Test
    public void handsFreeFollowsWritesFromElsewhere() {
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        openSettings();
        // The switch follows preference writes made outside the screen, checked after each idle().
        prefs().edit().putBoolean("menu_wakeword", true).commit();
        idle();
        assertTrue(wakeWordSwitch().isChecked());
        prefs().edit().putBoolean("menu_wakeword", false).commit();
        idle();
        assertFalse(wakeWordSwitch().isChecked());
    }

    @Test
    public void handsFreeHasTheMakersTitleInThisBuild() {
        openSettings();
        // The title and summary come from the menu_avalon_hands_free strings.
        assertEquals(mApp.getString(R.string.menu_avalon_hands_free_text), wakeWordSwitch().getTitle());
        assertEquals(mApp.getString(R.string.menu_avalon_hands_free_subtext), wakeWordSwitch().getSummary());
    }

    // ---- sign-out ----

    @Test
    public void signOutGoesBackToTheEntryScreen() {
        prefs().edit().putBoolean("loginStatus", true).commit();
        openSettings();
        AmazonLoginHandler.createInstance(mActivity);

        click("menu_sign_out");

        // Sign-out stores loginStatus false, starts MainActivity and finishes the settings screen.
        assertFalse(prefs().getBoolean("loginStatus", true));
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void aSignInElsewhereKeepsTheSettingsOpen() {
        openSettings();
        // A signed-in status broadcast starts nothing and keeps the screen open, unlike sign-out.
        new LocalBroadcaster(mApp).broadcast(new Intent("authStatusChanged").putExtra("isUserLoggedIn", true));
        idle();
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertFalse(mActivity.isFinishing());
    }

    // ---- what this build shows ----

    @Test
    public void thisReleaseBuildHidesFeedbackDebugAndLocationItems() {
        openSettings();
        // Each key is the assert message, so a failure names the item. These four keys are absent
        // and the nine below are present.
        for (String key : new String[] {"menu_feedback", "menu_debug", "menu_gps_toggle", "menu_location"}) {
            assertNull(key, item(key));
        }
        for (String key : new String[] {"menu_wakeword", "menu_things_to_try", "menu_erase_default_map_app",
                "menu_manage_permissions_text", "menu_help", "menu_terms_and_conditions",
                "menu_manufacturer_terms_and_conditions", "menu_legal_notices", "menu_sign_out"}) {
            assertNotNull(key, item(key));
        }
    }

    /**
     * The phone's PDF engine, which the host lacks: it reads the pages' sizes from the document and
     * draws each page as a blank sheet.
     */
    @Implements(value = PdfProcessor.class, isInAndroidSdk = false)
    public static class HostPdfEngine {
        /**
         * Matches each /Type /Page object, with the lookahead excluding /Pages. It captures the
         * four MediaBox numbers that follow before any > closes the dictionary.
         */
        private static final Pattern PAGE = Pattern.compile(
                "/Type\\s*/Page(?!s)[^>]*?/MediaBox\\s*\\[\\s*(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s*\\]");
        /**
         * One {width, height} pair per matched page, in file order; the getters index it by page
         * number.
         */
        private final List<int[]> mPageSizes = new ArrayList<>();

        @Implementation
        protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads the whole descriptor into memory in 1024-byte chunks before matching.
            try (InputStream in = new FileInputStream(input.getFileDescriptor())) {
                byte[] buffer = new byte[1024];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
            }
            // ISO-8859-1 maps each byte to exactly one char, so binary bytes in the file decode
            // without error and the ASCII keywords match as written.
            Matcher page = PAGE.matcher(new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1));
            while (page.find()) {
                // Width is x2 - x1 and height is y2 - y1, rounded; a box [0 0 612 792] gives 612
                // by 792.
                mPageSizes.add(new int[] {
                        Math.round(Float.parseFloat(page.group(3)) - Float.parseFloat(page.group(1))),
                        Math.round(Float.parseFloat(page.group(4)) - Float.parseFloat(page.group(2)))});
            }
            // When no page box matches, loading fails with an IOException.
            if (mPageSizes.isEmpty()) {
                throw new IOException("not a PDF document");
            }
        }

        @Implementation
        protected int getNumPages() {
            return mPageSizes.size();
        }

        @Implementation
        protected int getPageWidth(int pageNum) {
            // A page number outside the list throws from List.get.
            return mPageSizes.get(pageNum)[0];
        }

        @Implementation
        protected int getPageHeight(int pageNum) {
            return mPageSizes.get(pageNum)[1];
        }

        @Implementation
        protected void retainPage(int pageNum) {
        }

        @Implementation
        protected void releasePage(int pageNum) {
        }

        @Implementation
        protected void renderPage(int pageNum, Bitmap bitmap, Rect destClip, Matrix transform,
                RenderParams params, boolean renderFormFields) {
            // Each page is drawn as plain white over the whole bitmap, whatever clip, transform
            // and params are passed.
            bitmap.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void ensurePdfDestroyed() {
        }
    }
}
