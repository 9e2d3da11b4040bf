/*
 * Holds the build configuration as one process-wide immutable instance: createInstance builds it
 * from the supplied values and getInstance returns it. Every reference field must be non-null at
 * construction, and equals and hashCode cover all nine fields. The variant checks compare the
 * variant's name string against the lists in Constants, and getProductIdFromVariant combines those
 * checks with the build type to pick a product id. Constants reads this singleton during its own
 * initialization, so createInstance has to be called before Constants is first used.
 */
package com.amazon.alexa.sdl.common.build;

import com.amazon.alexa.sdl.SoftwareVersion;
import com.amazon.alexa.sdl.common.Constants;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class BuildVariables {
    /**
     * Stays null until createInstance runs; once set, it always holds a present Optional.
     */
    private static Optional<BuildVariables> sBuildVariablesInstance;

    private final boolean mIsDebug;
    private final String mApplicationId;
    private final BuildType mBuildType;
    private final BuildFlavor mFlavor;
    private final int mVersionCode;
    private final String mVersionName;
    private final BuildVariantName mBuildVariantName;
    private final SoftwareVersion mMinSdlVersion;
    private final SoftwareVersion mMinMsgVersion;

    private BuildVariables(
            boolean isDebug,
            String applicationId,
            BuildType buildType,
            BuildFlavor flavor,
            int versionCode,
            String versionName,
            BuildVariantName buildVariantName,
            SoftwareVersion minSdlVersion,
            SoftwareVersion minMsgVersion) {
        mIsDebug = isDebug;
        // checkNotNull throws NullPointerException for a missing value, so a half-filled instance
        // is never stored. isDebug and versionCode are primitives and need no check.
        mApplicationId = Preconditions.checkNotNull(applicationId);
        mBuildType = Preconditions.checkNotNull(buildType);
        mFlavor = Preconditions.checkNotNull(flavor);
        mVersionCode = versionCode;
        mVersionName = Preconditions.checkNotNull(versionName);
        mBuildVariantName = Preconditions.checkNotNull(buildVariantName);
        mMinSdlVersion = Preconditions.checkNotNull(minSdlVersion);
        mMinMsgVersion = Preconditions.checkNotNull(minMsgVersion);
    }

    public static void createInstance(
            boolean isDebug,
            String applicationId,
            BuildType buildType,
            BuildFlavor flavor,
            int versionCode,
            String versionName,
            BuildVariantName buildVariantName,
            SoftwareVersion minSdlVersion,
            SoftwareVersion minMsgVersion) {
        // Each call replaces any earlier instance. If a null check fails in the constructor, the
        // assignment never happens and any earlier instance stays.
        synchronized (BuildVariables.class) {
            sBuildVariablesInstance = Optional.of(new BuildVariables(
                    isDebug, applicationId, buildType, flavor, versionCode, versionName, buildVariantName, minSdlVersion, minMsgVersion
            ));
        }
    }

    public static BuildVariables getInstance() {
        // Before the first createInstance the field is null, so this throws NullPointerException
        // instead of returning absent.
        return sBuildVariablesInstance.get();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || BuildVariables.class != other.getClass()) {
            return false;
        }

        BuildVariables that = (BuildVariables) other;

        // Compares all nine fields: primitives and enums by identity, strings and SoftwareVersion
        // values with equals.
        if (mIsDebug != that.mIsDebug) {
            return false;
        }
        if (mVersionCode != that.mVersionCode) {
            return false;
        }
        if (!mApplicationId.equals(that.mApplicationId)) {
            return false;
        }
        if (mBuildType != that.mBuildType) {
            return false;
        }
        if (mFlavor != that.mFlavor) {
            return false;
        }
        if (!mVersionName.equals(that.mVersionName)) {
            return false;
        }
        if (mBuildVariantName != that.mBuildVariantName) {
            return false;
        }
        if (!mMinSdlVersion.equals(that.mMinSdlVersion)) {
            return false;
        }
        return mMinMsgVersion.equals(that.mMinMsgVersion);
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public BuildType getBuildType() {
        return mBuildType;
    }

    public BuildVariantName getBuildVariantName() {
        return mBuildVariantName;
    }

    public BuildFlavor getFlavor() {
        return mFlavor;
    }

    public SoftwareVersion getMinMsgVersion() {
        return mMinMsgVersion;
    }

    public SoftwareVersion getMinSdlVersion() {
        return mMinSdlVersion;
    }

    public Optional<String> getProductIdFromVariant() {
        // Reads the singleton rather than this object, so the answer always reflects the current
        // singleton. Lexus is tested before Toyota. For example, variant ALEXA_AUTO_TQ with build
        // type DEBUG is not in LEXUS_BUILDS but is in TOYOTA_BUILDS, and isReleaseBuild is false,
        // giving TOYOTA_DEBUG_PRODUCT_ID. UNKNOWN counts as non-release.
        boolean isReleaseBuild = BuildType.RELEASE.equals(BuildVariables.getInstance().getBuildType());

        if (BuildVariables.getInstance().isLexusVariant()) {
            return Optional.of(isReleaseBuild ? Constants.LEXUS_RELEASE_PRODUCT_ID : Constants.LEXUS_DEBUG_PRODUCT_ID);
        } else if (BuildVariables.getInstance().isToyotaVariant()) {
            return Optional.of(isReleaseBuild ? Constants.TOYOTA_RELEASE_PRODUCT_ID : Constants.TOYOTA_DEBUG_PRODUCT_ID);
        }

        // With the current enum constants, only ALEXA_AUTO_DEV ends up here.
        return Optional.absent();
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public String getVersionName() {
        return mVersionName;
    }

    @Override
    public int hashCode() {
        // Combines the same nine fields that equals compares, folding each in with a
        // multiply-by-31 step so equal instances hash alike.
        int result = (mIsDebug ? 1 : 0);
        result = 31 * result + mApplicationId.hashCode();
        result = 31 * result + mBuildType.hashCode();
        result = 31 * result + mFlavor.hashCode();
        result = 31 * result + mVersionCode;
        result = 31 * result + mVersionName.hashCode();
        result = 31 * result + mBuildVariantName.hashCode();
        result = 31 * result + mMinSdlVersion.hashCode();
        result = 31 * result + mMinMsgVersion.hashCode();
        return result;
    }

    public boolean isAutoDevVariant() {
        // Membership is decided by the variant's name string in Constants.AUTO_DEV_BUILDS, not by
        // the enum constant itself.
        return Constants.AUTO_DEV_BUILDS.contains(mBuildVariantName.getVariantName());
    }

    public boolean isDebug() {
        return mIsDebug;
    }

    public boolean isLexusVariant() {
        return Constants.LEXUS_BUILDS.contains(mBuildVariantName.getVariantName());
    }

    public boolean isToyotaOrLexusVariant() {
        return isToyotaVariant() || isLexusVariant();
    }

    public boolean isToyotaVariant() {
        return Constants.TOYOTA_BUILDS.contains(mBuildVariantName.getVariantName());
    }

    @Override
    public String toString() {
        return "BuildVariables{" +
                "mIsDebug=" + mIsDebug +
                ", mApplicationId='" + mApplicationId + '\'' +
                ", mBuildType=" + mBuildType +
                ", mFlavor=" + mFlavor +
                ", mVersionCode=" + mVersionCode +
                ", mVersionName='" + mVersionName + '\'' +
                ", mBuildVariantName=" + mBuildVariantName +
                ", mMinSdlVersion=" + mMinSdlVersion +
                ", mMinMsgVersion=" + mMinMsgVersion +
                '}';
    }
}
