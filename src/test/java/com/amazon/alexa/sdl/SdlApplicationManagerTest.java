/*
 * Tests the app's handling of the head-unit connection from start to end. Before each test, a
 * dynamic proxy is put in place of the application manager's listener. The proxy records each
 * call's method name, plus its first argument when that argument is an enum, and then passes the
 * call on. Tests set up the shared HeadUnit instance, connect at a chosen HMI level and send it
 * notifications. They then check the head unit's records, the calls the proxy recorded and the
 * lifecycle focus state, which is read by reflection. Each helper idle() comes before the checks
 * so that the app's reaction has happened.
 */
package com.amazon.alexa.sdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.amazon.alexa.sdl.amazonalexaauto.ConnectActivity;
import com.amazon.alexa.sdl.amazonalexaauto.Constants;
import com.amazon.alexa.sdl.amazonalexaauto.LockScreenActivity;
import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.amazon.alexa.sdl.data.SdlFileId;
import com.amazon.alexa.sdl.data.SdlGpsData;
import com.amazon.alexa.sdl.testing.HostTestCase;
import com.google.common.base.Optional;
import com.lexus.lexusalexa.R;
import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.rpc.GPSData;
import com.smartdevicelink.proxy.rpc.enums.AudioStreamingState;
import com.smartdevicelink.proxy.rpc.enums.DriverDistractionState;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.headunit.HeadUnit;

/**
 * The head unit's connection as the app lives it: the router broadcast reaches SdlReceiver, the host starts
 * AlexaSdlService, its SdlManager registers with the head-unit stand-in, and the head unit's notifications reach the
 * application manager and, through it, the app's real listener (watched here, still doing its work).
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SdlApplicationManagerTest extends HostTestCase {

    /**
     * Entries look like "onDeviceConnected" or "onAppStatusChange FOREGROUND". JUnit makes a new
     * instance for each test, so the list starts empty every time.
     */
    private final List<String> mListenerCalls = new ArrayList<>();

    /** Puts a recorder in front of the app's own AvsSdlListener; every call still reaches it. */
    @Before
    @SuppressWarnings("unchecked")
    public void watchTheListener() throws Exception {
        SdlApplicationManager manager = mApp.getApplicationManager();
        // get() throws if the manager holds no listener, so the app must have installed one before
        // this hook runs.
        AvsSdlListener listener = ((Optional<AvsSdlListener>) field(manager, "mAvsSdlListener")).get();
        // The proxy implements only AvsSdlListener, so only that interface's methods and the
        // Object methods reach the handler.
        manager.setAvsSdlListener((AvsSdlListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AvsSdlListener.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        // hashCode, equals and toString on a proxy also come to the handler. They
                        // are answered here by proxy identity, not recorded and not passed on, so
                        // that equality checks on the listener stay consistent.
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "watched listener";
                        default:
                            // args is null for methods without parameters, so it is checked before
                            // args[0]. Only enum arguments are added, so callbacks with other
                            // arguments are recorded by name alone.
                            mListenerCalls.add(method.getName()
                                    + (args != null && args[0] instanceof Enum ? " " + args[0] : ""));
                    }
                    try {
                        // Passing every call on means the app's real listener still acts, and the
                        // tests see its effects on the head unit.
                        return method.invoke(listener, args);
                    } catch (InvocationTargetException e) {
                        // Unwrapping rethrows the listener's own exception instead of the
                        // reflection wrapper.
                        throw e.getCause();
                    }
                }));
    }

    // ---- the jobs ----

    @Test
    public void connectingRegistersTheApp() throws Exception {
        // The version is set before connecting so that registration carries it. The checks below
        // find it in the registration cache and in the default preferences.
        HeadUnit.getInstance().setSystemSoftwareVersion("4.3.2");

        HeadUnit headUnit = connectHeadUnit(HMILevel.HMI_FULL);

        assertEquals(mApp.getString(R.string.sdl_app_name), headUnit.getRegistration().getAppName());
        String icon = SdlFileId.APP_ICON_NAME.getIdentifier();
        assertTrue(headUnit.getFileNames().contains(icon));
        assertEquals(icon, headUnit.getAppIcon());
        RegistrationData registration = RegistrationDataCache.getInstance().getRegistrationData().get();
        assertEquals("4.3.2", registration.getHMIVersionString().get());
        assertEquals("Lexus", registration.getVehicleType().get().getMake());
        assertEquals("4.3.2", new PreferenceHelper().getDefaultSharedPreferences(mApp)
                .getString(com.amazon.alexa.sdl.common.Constants.HMI_SOFTWARE_VERSION, null));
        ShadowService service = shadowOf(mSdlService.get());
        assertEquals(312, service.getLastForegroundNotificationId());
        assertFalse(service.isForegroundStopped());
        // The connection observable's last value turns true once registration has finished.
        assertTrue(mApp.getConnectionController().getSdlConnectionObservable().getLastDataFired());
    }

    @Test
    public void hmiFullBringsTheAppForwardAndShowsItsScene() throws Exception {
        HeadUnit headUnit = connectHeadUnit(HMILevel.HMI_FULL);

        assertEquals(SdlLifecycleController.FocusState.IN_FOREGROUND, focusState());
        assertTrue(mListenerCalls.containsAll(Arrays.asList("onDeviceConnected",
                "onAppStatusChange FOREGROUND", "onAudioStreamingState AUDIBLE")));
        // HMI_FULL gets TEXT_WITH_GRAPHIC, while HMI_LIMITED below gets MEDIA with the same first
        // line.
        assertEquals("TEXT_WITH_GRAPHIC", headUnit.getLayout());
        assertEquals("Sign in to Alexa", headUnit.getMainField(1));
        assertEquals(SdlFileId.NO_AUTH_SCREEN_GRAPHIC.getIdentifier(), headUnit.getGraphic());
        // Without the phone's microphone focus, the head unit is told to open the app on the phone.
        assertEquals(mApp.getString(R.string.alert_app_not_foregrounded_line_1),
                headUnit.getAlerts().get(0).getAlertText1());
    }

    @Test
    public void hmiLimitedShowsTheLimitedScene() throws Exception {
        HeadUnit headUnit = connectHeadUnit(HMILevel.HMI_LIMITED);

        assertEquals(SdlLifecycleController.FocusState.IN_FOREGROUND, focusState());
        assertTrue(mListenerCalls.contains("onDeviceConnected"));
        assertEquals("MEDIA", headUnit.getLayout());
        assertEquals("Sign in to Alexa", headUnit.getMainField(1));
        // At HMI_LIMITED no alert is raised, unlike the HMI_FULL case above.
        assertTrue(headUnit.getAlerts().isEmpty());
    }

    @Test
    public void hmiBackgroundKeepsTheAppBehindWithoutAScene() throws Exception {
        HeadUnit headUnit = connectHeadUnit(HMILevel.HMI_BACKGROUND);

        assertEquals(SdlLifecycleController.FocusState.IN_BACKGROUND, focusState());
        assertTrue(mListenerCalls.containsAll(Arrays.asList("onDeviceConnected", "onAppStatusChange BACKGROUND")));
        // At HMI_BACKGROUND no layout is ever sent, so the head unit's layout stays null.
        assertNull(headUnit.getLayout());
    }

    @Test
    public void hmiNoneIsTheUserLeavingAndFullComesBack() throws Exception {
        HeadUnit headUnit = connectHeadUnit(HMILevel.HMI_FULL);
        // The calls made while connecting are cleared, so the list below holds only the reaction
        // to HMI_NONE, in exact order.
        mListenerCalls.clear();

        headUnit.sendHmiStatus(HMILevel.HMI_NONE, AudioStreamingState.NOT_AUDIBLE);
        idle();

        assertEquals(SdlLifecycleController.FocusState.USER_EXITED, focusState());
        assertEquals(Arrays.asList("onUserExited", "onAppStatusChange NOT_RUNNING",
                "onAudioStreamingState NOT_AUDIBLE"), mListenerCalls);

        headUnit.sendHmiStatus(HMILevel.HMI_FULL, AudioStreamingState.AUDIBLE);
        idle();

        assertEquals(SdlLifecycleController.FocusState.IN_FOREGROUND, focusState());
        // Coming back to HMI_FULL counts as a fresh connection for the listener.
        assertTrue(mListenerCalls.contains("onDeviceConnected"));
    }

    @Test
    public void anotherMakeOfCarStopsTheApp() throws Exception {
        // With a make other than the one the app accepts, the app does not register. The service
        // stops itself, focus stays NOT_LAUNCHED and no layout is sent.
        HeadUnit.getInstance().setMake("Ford");

        HeadUnit headUnit = connectHeadUnit(HMILevel.HMI_FULL);

        assertFalse(headUnit.isAppRegistered());
        assertTrue(shadowOf(mSdlService.get()).isStoppedBySelf());
        assertEquals(SdlLifecycleController.FocusState.NOT_LAUNCHED, focusState());
        assertNull(headUnit.getLayout());
        assertFalse(mApp.getConnectionController().getSdlConnectionObservable().getLastDataFired());
    }

    @Test
    public void driverDistractionLocksThePhoneAndItsEndUnlocksIt() throws Exception {
        // The first-run flag is cleared and the home screen is built before connecting, so the
        // lock screen is opened from a running home screen.
        mApp.getSharedPreferences(Constants.ALEXA_SDL_SAMPLE_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putBoolean(Constants.IS_FIRST_RUN, false).commit();
        Robolectric.buildActivity(ConnectActivity.class).setup();
        HeadUnit headUnit = connectHeadUnit(HMILevel.HMI_FULL);

        headUnit.sendDriverDistraction(DriverDistractionState.DD_ON);
        idle();
        Intent shown = null;
        // Each getNextStartedActivity call removes one intent from the queue, and other activities
        // may have been started first. The loop therefore takes intents until it finds the lock
        // screen or the queue is empty.
        for (Intent next = shadowOf(mApp).getNextStartedActivity(); next != null && shown == null;
                next = shadowOf(mApp).getNextStartedActivity()) {
            shown = next.getComponent().getClassName().equals(LockScreenActivity.class.getName()) ? next : null;
        }
        assertNotNull("the lock screen opens", shown);
        // The lock screen is built from the intent it was started with, so that the check below
        // sees whether DD_OFF makes it finish.
        LockScreenActivity lockScreen = Robolectric.buildActivity(LockScreenActivity.class, shown).setup().get();

        headUnit.sendDriverDistraction(DriverDistractionState.DD_OFF);
        idle();

        assertTrue(lockScreen.isFinishing());
    }

    @Test
    public void gpsAllowedOnANewHeadUnitIsSubscribedAndCached() throws Exception {
        HeadUnit headUnit = connectHeadUnit(HMILevel.HMI_FULL);

        // The permission allows OnVehicleData with gps at FULL and LIMITED. On the head unit's
        // default version, this leads to a subscription, and a pushed GPS value reaches the cache.
        headUnit.sendPermissionsChange(Collections.singletonList(HeadUnit.permissionItem("OnVehicleData",
                Arrays.asList(HMILevel.HMI_FULL, HMILevel.HMI_LIMITED), Collections.singletonList("gps"))));
        idle();
        assertTrue(headUnit.isGpsSubscribed());

        headUnit.sendGps(gps(47.25, -122.5));
        idle();

        assertGpsCached(47.25, -122.5);
    }

    @Test
    public void gpsAllowedOnAnOldHeadUnitIsPolled() throws Exception {
        // With version 2.0.0 set before connecting, the same gps permission on GetVehicleData
        // leads to polling, not a subscription.
        HeadUnit.getInstance().setSystemSoftwareVersion("2.0.0");
        HeadUnit headUnit = connectHeadUnit(HMILevel.HMI_FULL);
        // setGps only sets the value the head unit answers GetVehicleData with; it sends nothing
        // by itself.
        headUnit.setGps(gps(12.5, 8.75));

        headUnit.sendPermissionsChange(Collections.singletonList(HeadUnit.permissionItem("GetVehicleData",
                Collections.singletonList(HMILevel.HMI_FULL), Collections.singletonList("gps"))));
        idle();
        // Moving the main looper's clock on by 1.1 s runs the delayed work due in that time, so at
        // least one GetVehicleData request goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        assertFalse(headUnit.isGpsSubscribed());
        assertFalse(headUnit.getRequests(FunctionID.GET_VEHICLE_DATA).isEmpty());
        assertGpsCached(12.5, 8.75);
    }

    @Test
    public void disconnectResetsTheAppAndEndsTheForegroundService() throws Exception {
        HeadUnit headUnit = connectHeadUnit(HMILevel.HMI_FULL);

        headUnit.disconnect();
        idle();

        ShadowService service = shadowOf(mSdlService.get());
        assertTrue(service.isForegroundStopped());
        assertTrue(service.isStoppedBySelf());
        assertEquals(SdlLifecycleController.FocusState.NOT_LAUNCHED, focusState());
        assertTrue(mListenerCalls.contains("onDeviceDisconnect"));
        assertFalse(mApp.getConnectionController().getSdlConnectionObservable().getLastDataFired());
        // Android then destroys the stopped service, which leaves none of its receivers behind.
        mSdlService.destroy();
        // localReceivers counts the local receivers still registered for an action; both counts
        // must be zero after destroy.
        assertEquals(0, localReceivers("ALL_ACTIVITIES_DESTROYED")
                + localReceivers("END_FOREGROUND_SERVICE"));

        // The next connection registers anew.
        connectHeadUnit(HMILevel.HMI_FULL);
        // The reference from the first connect is checked here, so it must be the same head unit
        // the second connect registers with.
        assertTrue(headUnit.isAppRegistered());
        assertEquals(SdlLifecycleController.FocusState.IN_FOREGROUND, focusState());
    }

    // ---- the rules they rest on ----

    @Test
    public void aButtonPressBlocksOthersForOneSecondOnly() throws Exception {
        HeadUnit headUnit = connectHeadUnit(HMILevel.HMI_FULL);
        // Connecting at HMI_FULL can already raise alerts, so counts are taken relative to this
        // starting number.
        int alerts = headUnit.getAlerts().size();

        // The wake-word soft button answers each accepted press with an alert.
        headUnit.pressSoftButton(SdlNotificationId.TOGGLE_WAKE_WORD.toRawValue());
        idle();
        headUnit.pressSoftButton(SdlNotificationId.TOGGLE_WAKE_WORD.toRawValue());
        idle();
        // Two presses with no time between them give one alert: the second press fell inside the
        // block.
        assertEquals(alerts + 1, headUnit.getAlerts().size());

        // Moving the clock on exactly one second ends the block, so the third press is accepted
        // and adds a second alert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        headUnit.pressSoftButton(SdlNotificationId.TOGGLE_WAKE_WORD.toRawValue());
        idle();
        assertEquals(alerts + 2, headUnit.getAlerts().size());
    }

    private void assertGpsCached(double latitude, double longitude) {
        SdlGpsData cached = SdlGpsDataCache.getInstance().getGpsData().get();
        // The 1e-9 tolerance allows for the change from the head unit's doubles to the cache's
        // values.
        assertEquals(latitude, cached.latitudeInDegrees().get(), 1e-9);
        assertEquals(longitude, cached.longitudeInDegrees().get(), 1e-9);
    }

    private static GPSData gps(double latitude, double longitude) {
        GPSData gps = new GPSData();
        gps.setLatitudeDegrees(latitude);
        gps.setLongitudeDegrees(longitude);
        return gps;
    }

    /**
     * The lifecycle controller is private to the manager, so it is read by reflection and its last
     * fired focus state is returned.
     */
    private SdlLifecycleController.FocusState focusState() throws Exception {
        return ((SdlLifecycleController) field(mApp.getApplicationManager(), "mLifecycleController"))
                .getFocusStateObservable().getLastDataFired();
    }

    /**
     * getDeclaredField looks only at the runtime class of owner, not its superclasses. The field
     * must therefore be declared on that exact class.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
