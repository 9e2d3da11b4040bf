package com.amazon.alexa.sdl.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.alexa.sdl.testing.HostTestCase;
import com.google.common.collect.ImmutableSet;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The permission diffing behind OnPermissionsChange and OnHMIStatus: an observer hears of an RPC (and the parameters
 * it cares for) when it becomes usable at the current HMI level, and when it stops being usable.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SdlPermissionControllerImplTest extends HostTestCase {

    private static final Set<HMILevel> FULL_AND_LIMITED = ImmutableSet.of(HMILevel.HMI_FULL, HMILevel.HMI_LIMITED);
    private static final Set<String> NONE = Collections.emptySet();

    private final List<String> mNotices = new ArrayList<>();
    private final SdlPermissionControllerImpl mController = new SdlPermissionControllerImpl();

    @Before
    public void observeGpsAndAlert() {
        mController.addPermissionObserver(new SdlPermissionObserver() {
            @Override
            public Set<RpcDetail> getInterestedRpcDetails() {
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
        mController.updateRpcPermissions("GetVehicleData", FULL_AND_LIMITED, ImmutableSet.of("gps", "speed"), NONE);
        assertTrue("nothing is usable at HMI_NONE", mNotices.isEmpty());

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
        mController.updateRpcPermissions("Alert", FULL_AND_LIMITED, NONE, NONE);
        mController.updateRpcPermissions("GetVehicleData", FULL_AND_LIMITED, ImmutableSet.of("gps"), NONE);
        mController.updateRpcPermissions("GetVehicleData", FULL_AND_LIMITED, ImmutableSet.of("speed"), NONE);
        mController.updateRpcPermissions("GetVehicleData", FULL_AND_LIMITED, NONE, ImmutableSet.of("gps"));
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
        mController.updateHmiLevel(HMILevel.HMI_BACKGROUND);
        assertEquals(Arrays.asList("+Alert[]", "+GetVehicleData[gps]", "-Alert[]"), mNotices);

        mController.onAppUnregistered();
        mController.updateRpcPermissions("Alert", ImmutableSet.of(HMILevel.HMI_FULL), NONE, NONE);
        mController.updateHmiLevel(HMILevel.HMI_FULL);

        assertEquals(3, mNotices.size());
    }
}
