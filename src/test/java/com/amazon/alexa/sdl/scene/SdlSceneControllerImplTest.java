package com.amazon.alexa.sdl.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.amazon.alexa.sdl.amazonalexaauto.ConnectActivity;
import com.amazon.alexa.sdl.amazonalexaauto.authorization.AmazonLoginHandler;
import com.amazon.alexa.sdl.testing.HostTestCase;
import com.lexus.lexusalexa.R;
import com.smartdevicelink.proxy.rpc.AddCommand;
import com.smartdevicelink.proxy.rpc.Alert;
import com.smartdevicelink.proxy.rpc.ScrollableMessage;
import com.smartdevicelink.proxy.rpc.SoftButton;
import com.smartdevicelink.proxy.rpc.enums.AudioStreamingState;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.headunit.HeadUnit;

/**
 * What the app shows on the head unit for each state, its menus, the things-to-try messages and
 * the wake-word toggle, through the head-unit stand-in. Menu and button ids are SdlNotificationId's.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SdlSceneControllerImplTest extends HostTestCase {
    /**
     * Raw ids as the head unit receives them: the Home command, the things-to-try submenu, the
     * weather category and the wake-word soft button.
     */
    private static final int HOME = 3;
    private static final int THINGS_TO_TRY = 5;
    private static final int WEATHER = 7;
    private static final int TOGGLE_WAKE_WORD = 20;

    private HeadUnit mHeadUnit;
    /**
     * The phone's screen activity, built on the first sign-in or by a test itself, and torn down
     * after each test.
     */
    private ActivityController<ConnectActivity> mPhoneScreen;

    @After
    public void closePhoneScreen() {
        if (mPhoneScreen != null) {
            // Pause, stop and destroy in lifecycle order, since every test that builds the
            // activity leaves it resumed.
            mPhoneScreen.pause().stop().destroy();
        }
    }

    /** The user opens the app on the phone (with the microphone allowed or not) and signs in. */
    private void signIn(boolean allowMicrophone) {
        if (allowMicrophone) {
            // Granting the permission before sign-in decides whether the permissions scene appears
            // instead of home.
            shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        if (mPhoneScreen == null) {
            // setup() runs create, start and resume, so the app finds itself on the phone's
            // screen.
            mPhoneScreen = Robolectric.buildActivity(ConnectActivity.class).setup();
        }
        // The handler is created on the current activity each time, and login then runs through
        // it.
        AmazonLoginHandler.createInstance(mPhoneScreen.get());
        AmazonLoginHandler.getInstance().get().login();
        idle();
    }

    private void signOut() {
        AmazonLoginHandler.getInstance().get().logout();
        idle();
    }

    private void hmi(HMILevel level) {
        mHeadUnit.sendHmiStatus(level, AudioStreamingState.AUDIBLE);
        idle();
    }

    /** A press on the head unit at a person's pace: the app ignores presses within a second. */
    private void press(int softButtonId) {
        mHeadUnit.pressSoftButton(softButtonId);
        // One second of looper time both runs the work for the press and puts the next press
        // outside the one-second window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Checks main fields 1 to n against the given lines in order; fields past the last given line
     * are not checked.
     */
    private void assertScene(String layout, String graphic, String... lines) {
        assertEquals(layout, mHeadUnit.getLayout());
        assertEquals(graphic, mHeadUnit.getGraphic());
        for (int i = 0; i < lines.length; i++) {
            assertEquals(lines[i], mHeadUnit.getMainField(i + 1));
        }
    }

    private void assertHome(String wakeWordCaption) {
        assertScene("TEXTBUTTONS_WITH_GRAPHIC", "HomeSceneTTT");
        // Home has exactly two soft buttons: Ask Alexa with id 1 and the wake-word toggle with id
        // 20, whose caption shows the hands-free state.
        assertEquals(Arrays.asList("1:Ask Alexa", "20:" + wakeWordCaption), captions());
    }

    private String[] lines(int arrayId) {
        return mApp.getResources().getStringArray(arrayId);
    }

    private List<String> captions() {
        List<String> captions = new ArrayList<>();
        for (SoftButton button : mHeadUnit.getSoftButtons()) {
            captions.add(button.getSoftButtonID() + ":" + button.getText());
        }
        return captions;
    }

    private boolean wakeWordOn() {
        // Reads false when the key was never written, so a fresh app starts with hands-free off.
        return PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("menu_wakeword", false);
    }

    @Test
    public void signingInShowsTheHomeSceneAndSigningOutTheSignInScene() throws Exception {
        mHeadUnit = connectHeadUnit(HMILevel.HMI_FULL);
        // Before sign-in the sign-in lines fill the main fields and there is no Home command.
        assertScene("TEXT_WITH_GRAPHIC", "NoAuthScreenGraphic-1", lines(R.array.sign_in_text_lines));
        assertFalse(mHeadUnit.getCommands().containsKey(HOME));

        signIn(true);
        assertHome("Hands-free off");
        assertEquals("Home", mHeadUnit.getCommands().get(HOME).getMenuParams().getMenuName());
        assertEquals("Things to Try", mHeadUnit.getSubMenus().get(THINGS_TO_TRY).getMenuName());

        signOut();
        assertScene("TEXT_WITH_GRAPHIC", "NoAuthScreenGraphic-1", lines(R.array.sign_in_text_lines));
        assertFalse(mHeadUnit.getCommands().containsKey(HOME));
        // Signing out removes the submenus as well as Home.
        assertTrue(mHeadUnit.getSubMenus().isEmpty());
    }

    @Test
    public void hmiLimitedScenesShowTheStateInTheMediaLayout() throws Exception {
        mHeadUnit = connectHeadUnit(HMILevel.HMI_LIMITED);
        assertScene("MEDIA", "TransparentPixel", lines(R.array.sign_in_text_lines));

        // Signed in while the app is not on the phone's screen: no microphone.
        mPhoneScreen = Robolectric.buildActivity(ConnectActivity.class).create();
        signIn(true);
        assertScene("MEDIA", "TransparentPixel", mApp.getString(R.string.hmi_limited_app_not_foregrounded));

        mPhoneScreen.start().resume();
        idle();
        // Once the activity resumes, the same HMI_LIMITED scene switches to the media-track text.
        assertScene("MEDIA", "TransparentPixel", mApp.getString(R.string.hmi_limited_media_track));
        hmi(HMILevel.HMI_FULL);
        assertHome("Hands-free off");
    }

    @Test
    public void permissionsSceneShowsUntilTheMicrophoneIsAllowed() throws Exception {
        mHeadUnit = connectHeadUnit(HMILevel.HMI_FULL);
        signIn(false);
        String[] permissions = lines(R.array.permissions_required_text_lines);
        assertScene("TEXT_WITH_GRAPHIC", "NoAuthScreenGraphic-1", permissions);
        // Signing out and back in at HMI_LIMITED shows the same permission lines, now in the MEDIA
        // layout.
        signOut();
        hmi(HMILevel.HMI_LIMITED);
        signIn(false);
        assertScene("MEDIA", "TransparentPixel", permissions);

        // The app checks every 10 s; once allowed, hands-free listening is turned on.
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Ten seconds of looper time reach the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertScene("MEDIA", "TransparentPixel", mApp.getString(R.string.hmi_limited_media_track));
        assertTrue(wakeWordOn());
        hmi(HMILevel.HMI_FULL);
        assertHome("Hands-free on");
    }

    @Test
    public void aRequiredUpdateReplacesTheHomeScene() throws Exception {
        mHeadUnit = connectHeadUnit(HMILevel.HMI_FULL);
        // Counts the local receivers for the update notice before sign-in loads the scenes again.
        int receivers = localReceivers("appUpdateRequired");
        signIn(true);
        // Loading the scenes again on sign-in keeps one receiver for the notice.
        assertEquals(receivers, localReceivers("appUpdateRequired"));
        // The version check has cached a minimum version above this one; the home screen tells
        // the app when it opens.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("min-version-android-num", "99.0").commit();
        // Creating and destroying the activity is enough to deliver the notice, since the cached
        // 99.0 is above the app's version.
        Robolectric.buildActivity(ConnectActivity.class).create().destroy();
        idle();

        // The update scene borrows the sign-in layout and graphic, and Home and the submenus are
        // removed.
        assertScene("TEXT_WITH_GRAPHIC", "NoAuthScreenGraphic-1", lines(R.array.please_update_app_lines));
        assertFalse(mHeadUnit.getCommands().containsKey(HOME));
        assertTrue(mHeadUnit.getSubMenus().isEmpty());

        // Once the head unit is gone, the scenes no longer hear it.
        mHeadUnit.disconnect();
        idle();
        // Disconnecting unregisters exactly one receiver for the notice.
        assertEquals(receivers - 1, localReceivers("appUpdateRequired"));
    }

    @Test
    public void thingsToTryCategoryShowsItsExamples() throws Exception {
        mHeadUnit = connectHeadUnit(HMILevel.HMI_FULL);
        signIn(true);
        int entries = 0;
        // Counts the commands whose parent is the things-to-try submenu; there is one per category
        // in the resource array.
        for (AddCommand command : mHeadUnit.getCommands().values()) {
            if (command.getMenuParams() != null
                    && Integer.valueOf(THINGS_TO_TRY).equals(command.getMenuParams().getParentID())) {
                entries++;
            }
        }
        assertEquals(lines(R.array.things_to_try_hmi_categories).length, entries);

        assertTrue(mHeadUnit.selectCommand(WEATHER));
        idle();
        // The body is the title, a blank line, then each example on its own line with a leading
        // space; for examples a and b it reads "Weather\n\n a\n b\n".
        StringBuilder expected = new StringBuilder("Weather\n\n");
        for (String example : lines(R.array.weather_things_to_try)) {
            expected.append(' ').append(example).append('\n');
        }
        ScrollableMessage message = mHeadUnit.getScrollableMessages().get(0);
        assertEquals(expected.toString(), message.getScrollableMessageBody());
        // The message carries exactly one soft button, with id 0.
        assertEquals(Integer.valueOf(0), message.getSoftButtons().get(0).getSoftButtonID());
        assertEquals(1, message.getSoftButtons().size());
    }

    @Test
    public void wakeWordToggleAsksBeforeItFlips() throws Exception {
        mHeadUnit = connectHeadUnit(HMILevel.HMI_FULL);
        signIn(true);

        // The toggle first raises an alert with Cancel at index 0 and the confirm button at index
        // 1; the preference changes only through the confirm button.
        press(TOGGLE_WAKE_WORD);
        Alert turnOn = mHeadUnit.getAlerts().get(mHeadUnit.getAlerts().size() - 1);
        assertEquals(mApp.getString(R.string.wake_word_enabled_on_HMI_line_1), turnOn.getAlertText1());
        assertEquals("Cancel", turnOn.getSoftButtons().get(0).getText());
        assertEquals("Turn On", turnOn.getSoftButtons().get(1).getText());
        // Cancel leaves hands-free off.
        press(turnOn.getSoftButtons().get(0).getSoftButtonID());
        assertFalse(wakeWordOn());

        press(TOGGLE_WAKE_WORD);
        // The first alert's button ids also answer the second alert, so the confirm button keeps
        // the same id from one alert to the next.
        press(turnOn.getSoftButtons().get(1).getSoftButtonID());
        assertTrue(wakeWordOn());
        assertHome("Hands-free on");

        press(TOGGLE_WAKE_WORD);
        Alert turnOff = mHeadUnit.getAlerts().get(mHeadUnit.getAlerts().size() - 1);
        assertEquals(mApp.getString(R.string.wake_word_disabled_on_HMI_line_1), turnOff.getAlertText1());
        // With hands-free on, the alert's text changes and its confirm button reads Turn Off.
        assertEquals("Turn Off", turnOff.getSoftButtons().get(1).getText());
        press(turnOff.getSoftButtons().get(1).getSoftButtonID());
        assertFalse(wakeWordOn());
        assertHome("Hands-free off");
    }
}
