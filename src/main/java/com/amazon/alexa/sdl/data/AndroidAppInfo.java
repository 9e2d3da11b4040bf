/*
 * Holds an application's label and package name as an immutable pair with value semantics. Two
 * instances are equal only when both fields match, where a null field matches only null, and the
 * hash combines the same two fields so instances behave consistently as map keys or set members.
 */
package com.amazon.alexa.sdl.data;

public class AndroidAppInfo {
    private final String mApplicationLabel;
    private final String mPackageName;

    public AndroidAppInfo(String applicationLabel, String packageName) {
        mApplicationLabel = applicationLabel;
        mPackageName = packageName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison rather than instanceof means a subclass instance never equals an
        // AndroidAppInfo, which keeps equals symmetric.
        if (o == null || AndroidAppInfo.class != o.getClass()) {
            return false;
        }

        AndroidAppInfo that = (AndroidAppInfo) o;

        if (mApplicationLabel != null ? !mApplicationLabel.equals(that.mApplicationLabel)
                : that.mApplicationLabel != null) {
            return false;
        }
        return mPackageName != null ? mPackageName.equals(that.mPackageName)
                : that.mPackageName == null;
    }

    public String getApplicationLabel() {
        return mApplicationLabel;
    }

    public String getPackageName() {
        return mPackageName;
    }

    @Override
    public int hashCode() {
        int result = mApplicationLabel != null ? mApplicationLabel.hashCode() : 0;
        result = 31 * result + (mPackageName != null ? mPackageName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AndroidAppInfo{" + "mApplicationLabel='" + mApplicationLabel + '\''
                + ", mPackageName='" + mPackageName + '\'' + '}';
    }
}
