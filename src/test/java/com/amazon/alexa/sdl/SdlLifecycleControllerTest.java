/*
 * Drives an SdlLifecycleController through sequences of lifecycle calls and checks the focus
 * states its observable fires. A subscriber added before each test records them in order. JUnit
 * builds a new test instance per test, so each test gets a fresh controller and an empty list.
 */
package com.amazon.alexa.sdl;

import static org.junit.Assert.assertEquals;

import com.amazon.alexa.sdl.SdlLifecycleController.FocusState;
import com.amazon.alexa.sdl.testing.HostTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The focus states the HMI levels lead to: they count only while the app is registered, HMI_NONE is an exit only
 * after a launch, and each state is told once.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SdlLifecycleControllerTest extends HostTestCase {

    private final SdlLifecycleController mLifecycle = new SdlLifecycleController();
    private final List<FocusState> mFired = new ArrayList<>();

    @Before
    public void record() {
        // With this test as the owner, each fired state is appended to mFired, so the asserts
        // compare the exact sequence.
        mLifecycle.getFocusStateObservable().subscribe(this, mFired::add);
    }

    @Test
    public void levelsCountOnlyWhileRegistered() {
        // Five calls record only two states: the foreground report after connectionReady, then
        // NOT_LAUNCHED, which also stays the last fired value.
        mLifecycle.appInForeground();
        mLifecycle.connectionReady();
        mLifecycle.appInForeground();
        mLifecycle.appUnregistered();
        mLifecycle.appInBackground();

        assertEquals(Arrays.asList(FocusState.IN_FOREGROUND, FocusState.NOT_LAUNCHED), mFired);
        assertEquals(FocusState.NOT_LAUNCHED, mLifecycle.getFocusStateObservable().getLastDataFired());
    }

    @Test
    public void noneIsAnExitOnlyAfterALaunch() {
        // Here appNotActive before any foreground records nothing. The doubled foreground records
        // once. The two closing appNotActive calls add a single USER_EXITED.
        mLifecycle.connectionReady();
        mLifecycle.appNotActive();
        mLifecycle.appInForeground();
        mLifecycle.appInForeground();
        mLifecycle.appInBackground();
        mLifecycle.appNotActive();
        mLifecycle.appNotActive();

        assertEquals(Arrays.asList(FocusState.IN_FOREGROUND, FocusState.IN_BACKGROUND, FocusState.USER_EXITED),
                mFired);
    }
}
