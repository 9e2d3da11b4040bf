package com.amazon.alexa.sdl.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.amazon.alexa.sdl.SdlGpsDataCache;
import com.amazon.alexa.sdl.testing.HostTestCase;
import com.google.common.collect.ImmutableSet;
import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.rpc.GPSData;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import standin.headunit.HeadUnit;

/**
 * The permission diffing behind OnPermissionsChange and OnHMIStatus: an observer hears of an RPC (and the parameters
 * it cares for) when it becomes usable at the current HMI level, and when it stops being usable; GPS polling stops
 * with its permission.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SdlPermissionControllerImplTest extends HostTestCase {

    /**
     * Allowed levels for an RPC that is usable in full and limited but not in background.
     */
    private static final Set<HMILevel> FULL_AND_LIMITED = ImmutableSet.of(HMILevel.HMI_FULL, HMILevel.HMI_LIMITED);
    /**
     * Empty parameter set, passed as the allowed or as the user-disallowed parameters.
     */
    private static final Set<String> NONE = Collections.emptySet();

    private final List<String> mNotices = new ArrayList<>();
    private final SdlPermissionControllerImpl mController = new SdlPermissionControllerImpl();

    @Before
    public void observeGpsAndAlert() {
        // Registered before each test, so every entry in mNotices comes from this observer.
        mController.addPermissionObserver(new SdlPermissionObserver() {
            @Override
            public Set<RpcDetail> getInterestedRpcDetails() {
                // GetVehicleData matters only for gps, so a grant of speed alone is never
                // reported; Alert names no parameters and is reported as Alert[].
                return ImmutableSet.of(new RpcDetail("GetVehicleData", ImmutableSet.of("gps")),
                        new RpcDetail("Alert"));
            }

            @Override
            public void onRpcAvailable(String rpc, Set<String> params) {
                mNotices.add("+" + rpc + params);
            }

            @Override
            public void onRpcNotAvailable(String rpc, Set<String> params) {
                mNotices.add("-" + rpc + params);
            }
        });
    }

    @Test
    public void permissionsCountAtTheLevelTheAppIsAt() {
        // The controller starts at HMI_NONE, so this grant stays silent until the level changes.
        mController.updateRpcPermissions("GetVehicleData", FULL_AND_LIMITED, ImmutableSet.of("gps", "speed"), NONE);
        assertTrue("nothing is usable at HMI_NONE", mNotices.isEmpty());

        // FULL makes the RPC usable (+), the move to LIMITED and the repeated LIMITED change
        // nothing, and BACKGROUND takes it away (-).
        mController.updateHmiLevel(HMILevel.HMI_FULL);
        mController.updateHmiLevel(HMILevel.HMI_LIMITED);
        mController.updateHmiLevel(HMILevel.HMI_LIMITED);
        mController.updateHmiLevel(HMILevel.HMI_BACKGROUND);

        assertEquals(Arrays.asList("+GetVehicleData[gps]", "-GetVehicleData[gps]"), mNotices);
    }

    @Test
    public void aNewNoticeIsComparedWithTheLastOne() {
        mController.updateHmiLevel(HMILevel.HMI_FULL);
        mController.updateRpcPermissions("Alert", FULL_AND_LIMITED, NONE, NONE);
        // An identical update is compared with the last one and adds no notice.
        mController.updateRpcPermissions("Alert", FULL_AND_LIMITED, NONE, NONE);
        mController.updateRpcPermissions("GetVehicleData", FULL_AND_LIMITED, ImmutableSet.of("gps"), NONE);
        mController.updateRpcPermissions("GetVehicleData", FULL_AND_LIMITED, ImmutableSet.of("speed"), NONE);
        mController.updateRpcPermissions("GetVehicleData", FULL_AND_LIMITED, NONE, ImmutableSet.of("gps"));
        // Limiting Alert to HMI_LIMITED while the app is at FULL is reported as a loss of Alert.
        mController.updateRpcPermissions("Alert", ImmutableSet.of(HMILevel.HMI_LIMITED), NONE, NONE);

        assertEquals(Arrays.asList("+Alert[]", "+GetVehicleData[gps]", "-GetVehicleData[gps]", "-Alert[]"),
                mNotices);
    }

    @Test
    public void gainsAreToldBeforeLossesAndUnregisteringForgetsAll() {
        mController.updateRpcPermissions("Alert", ImmutableSet.of(HMILevel.HMI_FULL), NONE, NONE);
        mController.updateRpcPermissions("GetVehicleData", ImmutableSet.of(HMILevel.HMI_BACKGROUND),
                ImmutableSet.of("gps"), NONE);
        mController.updateHmiLevel(HMILevel.HMI_FULL);
        // At BACKGROUND, GetVehicleData is gained and Alert is lost in one change, and the gain is
        // reported first.
        mController.updateHmiLevel(HMILevel.HMI_BACKGROUND);
        assertEquals(Arrays.asList("+Alert[]", "+GetVehicleData[gps]", "-Alert[]"), mNotices);

        // After unregistering, the grant and level change below add nothing, so the list stays at
        // the three earlier notices.
        mController.onAppUnregistered();
        mController.updateRpcPermissions("Alert", ImmutableSet.of(HMILevel.HMI_FULL), NONE, NONE);
        mController.updateHmiLevel(HMILevel.HMI_FULL);

        assertEquals(3, mNotices.size());
    }

    @Test
    public void aPollAnsweredAfterTheGpsPermissionWentNeitherCachesNorPollsAgain() throws Exception {
        HeadUnit headUnit = connectHeadUnit(HMILevel.HMI_FULL);
        GPSData gps = new GPSData();
        gps.setLatitudeDegrees(12.5);
        gps.setLongitudeDegrees(8.75);
        headUnit.setGps(gps);
        SdlGpsDataCache cache = SdlGpsDataCache.getInstance();
        cache.clearCache();
        // Built directly on the app's connection, the shared cache and a main-thread handler, so
        // the test decides when the poll runs.
        PollBasedLocationPermissionObserver observer = new PollBasedLocationPermissionObserver(
                mApp.getSdlConnection(), cache, new Handler(Looper.getMainLooper()));

        // A poll is on its way to the head unit when the permission goes.
        Runnable poll = observer.createPollingTask();
        // Registers the poll as the observer's pending task before running it, the state the
        // observer is in while a poll is scheduled.
        observer.setPendingPollingTask(poll);
        poll.run();
        // The permission goes before the head unit's reply is handled on the main looper.
        observer.onRpcNotAvailable("GetVehicleData", ImmutableSet.of("gps"));
        // Three seconds of main-looper time let the reply arrive and let any poll that was
        // scheduled again come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // The late reply is not cached, and the head unit saw only the one GetVehicleData request.
        assertFalse(cache.getGpsData().isPresent());
        assertEquals(1, headUnit.getRequests(FunctionID.GET_VEHICLE_DATA).size());
    }
}
