/*
 * Checks SoftwareVersion as a plain unit test, with no Android host. It covers parsing from dotted
 * strings and from an SdlMsgVersion, the validity check, ordering and equality.
 */
package com.amazon.alexa.sdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.smartdevicelink.proxy.rpc.SdlMsgVersion;

import org.junit.Test;

public class SoftwareVersionTest {

    @Test
    public void parsesMajorMinorAndTextPatch() {
        // From "5.2.1a.9" the first two parts become major and minor, the third is kept as the
        // text patch "1a", and the fourth is dropped, as toString shows.
        SoftwareVersion version = SoftwareVersion.fromSoftwareSystemVersion("5.2.1a.9");
        assertEquals(5, version.getMajor());
        assertEquals(2, version.getMinor());
        assertEquals(Optional.of("1a"), version.getPatch());
        assertEquals("5.2.1a", version.toString());
        // A lone major gets minor 0 and no patch, so "3" prints as "3.0".
        assertEquals("3.0", SoftwareVersion.fromSoftwareSystemVersion("3").toString());
    }

    @Test
    public void rejectsNonNumericVersions() {
        assertFalse(SoftwareVersion.isValidSoftwareVersionString("abc.1"));
        assertFalse(SoftwareVersion.isValidSoftwareVersionString(""));
        assertTrue(SoftwareVersion.isValidSoftwareVersionString("12.10"));
    }

    @Test
    public void ordersByNumbersAndIgnoresPatch() {
        SoftwareVersion v5dot10 = SoftwareVersion.fromSoftwareSystemVersion("5.10");
        SoftwareVersion v5dot9 = SoftwareVersion.fromSoftwareSystemVersion("5.9.9");
        // Minor parts compare as numbers, so 10 > 9 makes 5.10 the higher even against the patched
        // 5.9.9.
        assertTrue(v5dot10.greaterThanOrEqual(v5dot9));
        assertFalse(v5dot9.greaterThanOrEqual(v5dot10));
        // Equality ignores the patch too: 5.2.1 equals 5.2.7.
        assertEquals(SoftwareVersion.fromSoftwareSystemVersion("5.2.1"),
                SoftwareVersion.fromSoftwareSystemVersion("5.2.7"));
    }

    @Test
    public void readsMissingSdlMessageVersionPartsAsZero() {
        // Only the major is set, so the unset minor reads as 0 and the patch stays absent.
        SdlMsgVersion msgVersion = new SdlMsgVersion();
        msgVersion.setMajorVersion(4);
        assertEquals(new SoftwareVersion(4, 0, Optional.<String>absent()),
                SoftwareVersion.fromSdlMsgVersion(msgVersion));
    }
}
