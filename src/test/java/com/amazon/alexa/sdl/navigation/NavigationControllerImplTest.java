package com.amazon.alexa.sdl.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.amazon.alexa.sdl.NavChooserActivity;
import com.amazon.alexa.sdl.testing.HostTestCase;
import com.amazon.alexa.sdl.vox.SdlSynthesizeSpeechListener;
import com.google.common.collect.ImmutableList;
import com.lexus.lexusalexa.R;
import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.rpc.Alert;
import com.smartdevicelink.proxy.rpc.Choice;
import com.smartdevicelink.proxy.rpc.SendLocation;
import com.smartdevicelink.proxy.rpc.enums.AudioStreamingState;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;
import com.smartdevicelink.proxy.rpc.enums.Result;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.headunit.HeadUnit;

/**
 * Navigation to a place picked on the head unit: the car's navigation when it takes the place,
 * otherwise a provider chosen by the car's model: the car's navigation again, or the phone's map app.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NavigationControllerImplTest extends HostTestCase {
    /**
     * Id of the notification that offers the route when the app cannot open the map itself; the
     * test reads it, and later checks that it is gone, by this id.
     */
    private static final int NAVIGATION_NOTIFICATION = 313;

    /**
     * Shadows of every MediaPlayer the app creates, collected by the create listener so that a
     * test can find the player loaded with a given raw resource.
     */
    private final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();
    private HeadUnit mHeadUnit = HeadUnit.getInstance();

    @Override
    protected void beforeAppStart() throws Exception {
        // Set before the app starts, so players created while the app starts and connects are
        // caught too; the no-navigation prompt player is already in the list before any place is
        // picked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
    }

    @After
    public void forgetPlayers() {
        // Removes the listener so that players created by later tests are not added to this test's
        // list.
        ShadowMediaPlayer.setCreateListener(null);
    }

    /**
     * Name and latitude vary while address, distance and longitude stay fixed, so the second place
     * is told apart by the name Cafe Two and the latitude 47.2.
     */
    private static PoiItem poi(String name, double latitude) {
        return PoiItem.builder().name(name).address("1 Main St").distance("2 mi")
                .locationData(LocationData.builder().latitudeInDegrees(latitude).longitudeInDegrees(-122.5)
                        .locationName(name).locationAddress(ImmutableList.of("1 Main St")).build())
                .build();
    }

    /** Alexa offers two places on the head unit. */
    private void offerTwoPlaces() {
        mApp.getApplicationManager().showNavigationChoice(
                ImmutableList.of(poi("Cafe One", 47.1), poi("Cafe Two", 47.2)), "Which cafe?");
        idle();
    }

    private void pickSecondPlace() {
        offerTwoPlaces();
        // Choice index 1 is the second place in list order, Cafe Two.
        mHeadUnit.chooseInteraction(mHeadUnit.getInteractionChoices().get(1).getChoiceID());
        idle();
    }

    /** The car refuses SendLocation; it reports navigation or not, and its model. */
    private void connectCarRefusingPlaces(boolean navigation, String model) throws Exception {
        mHeadUnit.setModel(model);
        mHeadUnit.setHmiCapabilities(navigation, true);
        // A rejected SendLocation sends the pick down the fallback path instead of ending in the
        // car.
        mHeadUnit.setResult(FunctionID.SEND_LOCATION, Result.REJECTED);
        connectHeadUnit(HMILevel.HMI_FULL);
    }

    private Intent nextStartedActivity() {
        return shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void placePickedOnTheHeadUnitIsSentToTheCarsNavigation() throws Exception {
        connectHeadUnit(HMILevel.HMI_LIMITED);
        offerTwoPlaces();
        assertFalse(mHeadUnit.isInteractionShowing());

        // The list waits until the app fills the screen.
        mHeadUnit.sendHmiStatus(HMILevel.HMI_FULL, AudioStreamingState.AUDIBLE);
        idle();
        assertEquals("Which cafe?", mHeadUnit.getInteraction().getInitialText());
        Choice second = mHeadUnit.getInteractionChoices().get(1);
        // Each choice carries the place's name, address and distance as its three text fields.
        assertEquals("Cafe Two|1 Main St|2 mi",
                second.getMenuName() + "|" + second.getSecondaryText() + "|" + second.getTertiaryText());
        mHeadUnit.chooseInteraction(second.getChoiceID());
        idle();

        SendLocation sent = mHeadUnit.getSendLocations().get(0);
        assertEquals("Cafe Two", sent.getLocationName());
        assertEquals(47.2, sent.getLatitudeDegrees(), 1e-9);
        assertEquals(-122.5, sent.getLongitudeDegrees(), 1e-9);
        assertEquals(ImmutableList.of("1 Main St"), sent.getAddressLines());
        // Exactly one request: the car took the place, so no provider sends it again and no phone
        // activity starts.
        assertEquals(1, mHeadUnit.getRequests(FunctionID.SEND_LOCATION).size());
        assertNull(nextStartedActivity());
    }

    @Test
    public void carWithoutBuiltInNavigationHandsTheRouteToThePhonesMapApp() throws Exception {
        installMapApp("com.example.maps", "Example Maps", "com.example.maps.Main");
        // The car reports navigation, yet this model leads to the phone's map app; compared with
        // 102.2019 below, the fallback depends on the model string rather than the reported
        // capability.
        connectCarRefusingPlaces(true, "999.2019");
        // Counts the alerts sent so far, so that the first alert after the pick is found at this
        // index.
        int alerts = mHeadUnit.getAlerts().size();

        pickSecondPlace();

        Intent map = nextStartedActivity();
        assertEquals("com.example.maps", map.getPackage());
        // The geo: URI uses 0,0 with a query that begins with the chosen latitude 47.2.
        assertTrue(map.getData().toString().startsWith("geo:0,0?q=47.2"));
        // The phone is not showing the app, so the car tells the driver to pick it up.
        Alert lookAtPhone = mHeadUnit.getAlerts().get(alerts);
        assertEquals(mApp.getString(R.string.navigation_action_required_line1), lookAtPhone.getAlertText1());
        assertEquals(mApp.getString(R.string.navigation_action_required_line3), lookAtPhone.getAlertText3());

        // Android keeps a background app from opening the map, so the phone offers the route and
        // opens it when the user unlocks the phone.
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(mApp.getString(R.string.notification_begin_navigation), shadowOf(
                shadowOf(notifications).getNotification(NAVIGATION_NOTIFICATION)).getContentText());
        // Unlocking broadcasts ACTION_USER_PRESENT; the app then starts an intent with the same
        // geo: data and removes the notification.
        mApp.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertEquals(map.getData(), nextStartedActivity().getData());
        assertNull(shadowOf(notifications).getNotification(NAVIGATION_NOTIFICATION));
    }

    @Test
    public void carModelWithBuiltInNavigationKeepsTheRouteInTheCar() throws Exception {
        installMapApp("com.example.maps", "Example Maps", "com.example.maps.Main");
        // Model 102.2019 keeps the route in the car even though the car has just rejected
        // SendLocation.
        connectCarRefusingPlaces(true, "102.2019");
        int alerts = mHeadUnit.getAlerts().size();

        pickSecondPlace();

        // Sent as the list's answer, then again by the car's navigation provider.
        assertEquals(2, mHeadUnit.getRequests(FunctionID.SEND_LOCATION).size());
        assertNull(nextStartedActivity());
        // No new alert, because the driver need not look at the phone.
        assertEquals(alerts, mHeadUnit.getAlerts().size());
    }

    @Test
    public void withoutADefaultMapAppTheUserChoosesOne() throws Exception {
        // Several map apps and no default: Android answers a geo: address with its own chooser.
        installMapApp("android.resolver", "Android System", "android.resolver.Main");
        // With navigation off, model 102.2019 goes to the phone, where the only map handler
        // installed is the system resolver.
        connectCarRefusingPlaces(false, "102.2019");

        pickSecondPlace();

        // The app starts its own NavChooserActivity instead of handing the address to the
        // resolver.
        assertEquals(NavChooserActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAnyMapAppAPromptFollowsAlexasAnswer() throws Exception {
        connectCarRefusingPlaces(false, "102.2019");
        // Finds the player loaded with the no-navigation prompt; if several match, the last one
        // wins.
        ShadowMediaPlayer prompt = null;
        for (ShadowMediaPlayer player : mPlayers) {
            prompt = player.getSourceResId() == R.raw.no_nav_app_en_us ? player : prompt;
        }

        pickSecondPlace();
        // No map app is installed, so no activity starts.
        assertNull(nextStartedActivity());
        speech(SdlSynthesizeSpeechListener.SpeechSynthesisStatus.STARTED);
        // The prompt holds back while Alexa's answer is spoken and starts only once the speech
        // completes.
        assertFalse(prompt.isReallyPlaying());
        speech(SdlSynthesizeSpeechListener.SpeechSynthesisStatus.COMPLETED);
        assertTrue(prompt.isReallyPlaying());
        // One second of main-looper time is enough for the prompt to reach PLAYBACK_COMPLETED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, prompt.getState());

        // Played once per request; the next request is answered the same way.
        speech(SdlSynthesizeSpeechListener.SpeechSynthesisStatus.COMPLETED);
        assertFalse(prompt.isReallyPlaying());
        pickSecondPlace();
        // A cancelled answer also releases the prompt for the new request, just as a completed one
        // does.
        speech(SdlSynthesizeSpeechListener.SpeechSynthesisStatus.CANCELLED);
        assertTrue(prompt.isReallyPlaying());
    }

    /** The speech status broadcast that the app's speech listener sends. */
    private void speech(SdlSynthesizeSpeechListener.SpeechSynthesisStatus status) {
        // Sent through LocalBroadcastManager like the app's own speech listener, so the navigation
        // code receives it the same way it does at run time.
        Intent intent = new Intent(SdlSynthesizeSpeechListener.SPEECH_SYNTHESIS_STATUS_ACTION);
        intent.putExtra(SdlSynthesizeSpeechListener.DETAILS_EXTRA,
                new SdlSynthesizeSpeechListener.SpeechSynthesisMessage(status));
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(intent);
        idle();
    }
}
