/*
 * Checks that the BuildVariables singleton takes its brand checks and its product id from the
 * variant name and the build type. Every case goes through create, which always passes the same
 * flavor, app name and versions, so only the variant and the type differ between checks.
 */
package com.amazon.alexa.sdl.common.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.alexa.sdl.SoftwareVersion;
import com.google.common.base.Optional;

import org.junit.Test;

public class BuildVariablesTest {

    /**
     * Calls createInstance and then reads the singleton back through getInstance, so each check
     * sees the variables that were just created.
     */
    private static BuildVariables create(BuildVariantName variant, BuildType type) {
        SoftwareVersion version = new SoftwareVersion(1, 0, Optional.<String>absent());
        BuildVariables.createInstance(false, "app", type, BuildFlavor.LEXUS_RELEASE_BUILD, 1, "1.0", variant,
                version, version);
        return BuildVariables.getInstance();
    }

    @Test
    public void brandFollowsTheVariantName() {
        BuildVariables lexus = create(BuildVariantName.ALEXA_AUTO_LEXR, BuildType.RELEASE);
        assertTrue(lexus.isLexusVariant());
        assertTrue(lexus.isToyotaOrLexusVariant());
        assertFalse(lexus.isToyotaVariant());

        BuildVariables dev = create(BuildVariantName.ALEXA_AUTO_DEV, BuildType.RELEASE);
        assertFalse(dev.isToyotaOrLexusVariant());
        assertTrue(dev.isAutoDevVariant());
        // The dev variant maps to no product id, so the result is absent.
        assertEquals(Optional.absent(), dev.getProductIdFromVariant());
    }

    @Test
    public void productIdDependsOnBuildType() {
        // LEXR with RELEASE gives the Lexus release id, while TQ with DEBUG gives the Toyota debug
        // id, so the brand and the build type together pick the id.
        assertEquals(Optional.of(com.amazon.alexa.sdl.common.Constants.LEXUS_RELEASE_PRODUCT_ID),
                create(BuildVariantName.ALEXA_AUTO_LEXR, BuildType.RELEASE).getProductIdFromVariant());
        assertEquals(Optional.of(com.amazon.alexa.sdl.common.Constants.TOYOTA_DEBUG_PRODUCT_ID),
                create(BuildVariantName.ALEXA_AUTO_TQ, BuildType.DEBUG).getProductIdFromVariant());
    }
}
