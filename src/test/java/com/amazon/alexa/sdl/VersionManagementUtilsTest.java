/*
 * Checks the version comparison and the update-required test. The update test reads a minimum
 * version string from the default SharedPreferences under "min-version-android-num". Each case
 * writes that key with commit, so the value is stored before the call reads it.
 */
package com.amazon.alexa.sdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.alexa.sdl.testing.HostTestCase;

import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The version rules: versions compare part by part as numbers, and only a stored minimum above
 * the app's version requires an update.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VersionManagementUtilsTest extends HostTestCase {

    @Test
    public void versionsCompareByNumericParts() {
        // Parts compare as integers, not text: 11 > 9 makes 1.0.11 higher, and 2 > 1 in the first
        // part decides before the later 99s of 1.99.99 count.
        assertTrue(VersionManagementUtils.compareVersions("1.0.11", "1.0.9") > 0);
        assertTrue(VersionManagementUtils.compareVersions("1.0.9", "1.0.11") < 0);
        assertTrue(VersionManagementUtils.compareVersions("2.0", "1.99.99") > 0);
        // An extra trailing part of 1 makes a version higher. Trailing zero parts and leading
        // zeros change nothing: 1.0 equals 1.0.0, and 1.00.011 equals 1.0.11.
        assertTrue(VersionManagementUtils.compareVersions("1.0.11", "1.0.11.1") < 0);
        assertEquals(0, VersionManagementUtils.compareVersions("1.0", "1.0.0"));
        assertEquals(0, VersionManagementUtils.compareVersions("1.00.011", "1.0.11"));
    }

    @Test
    public void onlyAStoredMinimumAboveTheAppRequiresAnUpdate() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // With no stored minimum, no update is required.
        prefs.edit().remove("min-version-android-num").commit();
        assertFalse(VersionManagementUtils.isAppUpdateRequired("1.0.11", prefs));

        prefs.edit().putString("min-version-android-num", "1.0.11").commit();
        // A minimum equal to or below 1.0.11 passes. The later values 1.0.12 and 1.1 are above it
        // and require the update.
        assertFalse(VersionManagementUtils.isAppUpdateRequired("1.0.11", prefs));
        prefs.edit().putString("min-version-android-num", "1.0.9").commit();
        assertFalse(VersionManagementUtils.isAppUpdateRequired("1.0.11", prefs));
        prefs.edit().putString("min-version-android-num", "1.0.12").commit();
        assertTrue(VersionManagementUtils.isAppUpdateRequired("1.0.11", prefs));
        prefs.edit().putString("min-version-android-num", "1.1").commit();
        assertTrue(VersionManagementUtils.isAppUpdateRequired("1.0.11", prefs));
    }
}
