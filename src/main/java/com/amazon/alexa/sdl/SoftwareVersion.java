/*
 * Holds a major and minor version number plus an optional patch string, built either from an SDL
 * message version or from a dot-separated string. Ordering, equality and hashing use only major
 * and minor. The patch appears only in toString and its getter.
 */
package com.amazon.alexa.sdl;

import android.support.annotation.NonNull;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.smartdevicelink.proxy.rpc.SdlMsgVersion;

public class SoftwareVersion implements Comparable<SoftwareVersion> {
  private static final String VERSION_DELIMITER = "\\.";

  private int mMajor;
  private int mMinor;
  private Optional<String> mPatch;

  public SoftwareVersion(int major, int minor, Optional<String> patch) {
    mMajor = major;
    mMinor = minor;
    mPatch = patch;
  }

  public static SoftwareVersion fromSdlMsgVersion(SdlMsgVersion sdlMsgVersion) {
    Preconditions.checkNotNull(sdlMsgVersion);
    // A missing major or minor is read as 0, so a message with neither gives 0.0.
    final int major = sdlMsgVersion.getMajorVersion() == null ? 0 : sdlMsgVersion.getMajorVersion();
    final int minor = sdlMsgVersion.getMinorVersion() == null ? 0 : sdlMsgVersion.getMinorVersion();
    return new SoftwareVersion(major, minor, Optional.<String>absent());
  }

  public static SoftwareVersion fromSoftwareSystemVersion(String softwareSystemVersion) {
    Preconditions.checkNotNull(softwareSystemVersion);
    // Splits on a literal dot: "5.1.2b" gives major 5, minor 1 and patch "2b", while "5" gives 5.0
    // with no patch. Major and minor must parse as integers or parseInt throws
    // NumberFormatException. The patch is kept as text without any check.
    String[] splitedVersion = softwareSystemVersion.split(VERSION_DELIMITER);
    int major = 0;
    int minor = 0;
    Optional<String> patch = Optional.absent();

    if (splitedVersion.length > 0) {
      major = Integer.parseInt(splitedVersion[0]);
      if (splitedVersion.length > 1) {
        minor = Integer.parseInt(splitedVersion[1]);
      }
      if (splitedVersion.length > 2) {
        patch = Optional.of(splitedVersion[2]);
      }
    }
    return new SoftwareVersion(major, minor, patch);
  }

  /**
   * A string is valid when parsing throws no NumberFormatException. A null argument still fails
   * the null check and throws.
   */
  public static boolean isValidSoftwareVersionString(String softwareSystemVersion) {
    try {
      fromSoftwareSystemVersion(softwareSystemVersion);
    } catch (NumberFormatException ex) {
      return false;
    }
    return true;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    SoftwareVersion that = (SoftwareVersion) obj;
    if (mMajor != that.mMajor) {
      return false;
    }
    return mMinor == that.mMinor;
  }

  public int getMajor() {
    return mMajor;
  }

  public int getMinor() {
    return mMinor;
  }

  public Optional<String> getPatch() {
    return mPatch;
  }

  /**
   * True when compareTo is zero or positive, so 3.0 is greater than or equal to 2.9.
   */
  public boolean greaterThanOrEqual(SoftwareVersion softwareVersion) {
    Preconditions.checkNotNull(softwareVersion);
    return compareTo(softwareVersion) >= 0;
  }

  @Override
  public int hashCode() {
    // the patch is left out, as equals ignores it
    int result = mMajor;
    result = 31 * result + mMinor;
    return result;
  }

  public void setMajor(int major) {
    mMajor = major;
  }

  public void setMinor(int minor) {
    mMinor = minor;
  }

  public void setPatch(String patch) {
    mPatch = Optional.of(patch);
  }

  @Override
  public String toString() {
    return String.format("%s.%s", mMajor, mMinor) + (mPatch.isPresent() ? "." + mPatch.get() : "");
  }

  /**
   * Compares major first, then minor, and returns the raw difference. For example, 2.3 against 2.1
   * returns 2, and 2.3.1 against 2.3.7 returns 0 because the patch is ignored.
   */
  @Override
  public int compareTo(@NonNull SoftwareVersion o) {
    int majorDiff = mMajor - o.getMajor();
    if (majorDiff != 0) {
      return majorDiff;
    }

    int minorDiff = mMinor - o.getMinor();
    if (minorDiff != 0) {
      return minorDiff;
    }

    return 0;
  }
}
