/*
 * Checks for installed packages through PackageManager lookups. The checks serve two jobs:
 * deciding whether the companion app for the build variant is missing, and sending one counter per
 * day that records which of two other packages are present. The daily limit is kept as a timestamp
 * in the caller's shared preferences, and checking that limit also resets it.
 */
package com.amazon.alexa.sdl.amazonalexaauto.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.amazon.alexa.sdl.common.build.BuildVariables;
import com.amazon.alexa.sdl.metrics.DcmMetricsHelper;
import com.google.common.annotations.VisibleForTesting;

public class CompanionAppUtils {
  static final String ALEXA_APP_PACKAGE_NAME = "com.amazon.dee.app";
  @VisibleForTesting
  static final String MSHOP_PACKAGE_NAME = "com.amazon.mShop.android.shopping";
  static final int NO_FLAGS = 0;
  public static final String LEXUS_COMPANION_APP_PROD_PACKAGE = "com.lexus.oneapp";
  public static final String LEXUS_COMPANION_APP_STAGE_PACKAGE = "com.lexus.oneapp.stage";
  public static final String TOYOTA_COMPANION_APP_PROD_PACKAGE = "com.toyota.oneapp";
  public static final String TOYOTA_COMPANION_APP_STAGE_PACKAGE = "com.toyota.oneapp.stage";
  /**
   * Evaluates to 86,400,000 milliseconds.
   */
  private static final long ONE_DAY_IN_MILLIS = 1000l * 60l * 60l * 24l;
  private static final String ALEXA_MSHOP_METRIC_TIMESTAMP_REFERENCE = "timeSinceAlexaMshopMetric";
  private static final int ZERO_MILLIS = 0;

  private CompanionAppUtils() { }

  /**
   * Side effect: when it returns true it also stores the current time, so a second call made
   * straight after returns false.
   */
  private static boolean isAlexaMshopCompanionAppTimestampExpired(SharedPreferences sharedPreference) {
    // Reduces the number of times we send alexa mshop companion app metrics from Infinitely many to once-per-day

    long lastTimestamp = sharedPreference.getLong(ALEXA_MSHOP_METRIC_TIMESTAMP_REFERENCE, ZERO_MILLIS);

    // A missing timestamp reads as 0, so the first call always passes. For example, last=1,000,000
    // and now=87,400,001 gives a difference of 86,400,001, which passes; a gap of exactly one day
    // does not.
    if (System.currentTimeMillis() - lastTimestamp > ONE_DAY_IN_MILLIS) {
      sharedPreference.edit().putLong(ALEXA_MSHOP_METRIC_TIMESTAMP_REFERENCE, System.currentTimeMillis()).apply();
      return true;
    }

    return false;
  }

  /**
   * Returns true only for the two listed variants, and only when neither the prod nor the stage
   * package is installed; every other variant returns false.
   */
  public static boolean isCompanionAppNeeded(@NonNull final Context context) {
    final BuildVariables buildVariables = BuildVariables.getInstance();

    if (buildVariables.isToyotaVariant()) {
      return !isPackageInstalled(TOYOTA_COMPANION_APP_PROD_PACKAGE, context)
          && !isPackageInstalled(TOYOTA_COMPANION_APP_STAGE_PACKAGE, context);
    } else if (buildVariables.isLexusVariant()) {
      return !isPackageInstalled(LEXUS_COMPANION_APP_PROD_PACKAGE, context)
          && !isPackageInstalled(LEXUS_COMPANION_APP_STAGE_PACKAGE, context);
    }

    return false;
  }

  /**
   * @param appURI Package name of the application that we're looking for.
   * @return Boolean informing class if {@code appURI} is installed.
   */
  public static boolean isPackageInstalled(String appURI, @NonNull Context context) {

    try {
      // NO_FLAGS asks for no extra package details; a missing package throws NameNotFoundException
      // rather than returning null.
      context.getPackageManager().getPackageInfo(appURI, NO_FLAGS);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  public static void sendAlexaAndMshopCompanionAppMetrics(
      @NonNull Context context,
      @NonNull DcmMetricsHelper dcmMetricsHelper,
      @NonNull SharedPreferences sharedPreferences) {

    // The timestamp is already updated at this point, so if sending fails below, the next attempt
    // waits a full day.
    if (!isAlexaMshopCompanionAppTimestampExpired(sharedPreferences)) {
      return;
    }

    boolean alexaAppInstalled = isPackageInstalled(ALEXA_APP_PACKAGE_NAME, context);
    boolean mShopAppInstalled = isPackageInstalled(MSHOP_PACKAGE_NAME, context);

    String metricName;

    // Exactly one of four counters is chosen; for example, with only the shopping package
    // installed, the result is CONNECTED_WITH_MSHOP_INSTALLED.
    if (alexaAppInstalled && mShopAppInstalled) {
      metricName = DcmMetricsHelper.CounterName.CONNECTED_WITH_ALEXA_AND_MSHOP_INSTALLED.getMetricName();
    } else if (alexaAppInstalled) {
      metricName = DcmMetricsHelper.CounterName.CONNECTED_WITH_ALEXA_INSTALLED.getMetricName();
    } else if (mShopAppInstalled) {
      metricName = DcmMetricsHelper.CounterName.CONNECTED_WITH_MSHOP_INSTALLED.getMetricName();
    } else {
      metricName = DcmMetricsHelper.CounterName.CONNECTED_WITHOUT_ALEXA_OR_MSHOP_INSTALLED.getMetricName();
    }

    dcmMetricsHelper.incrementPMETCounterByOne(metricName, DcmMetricsHelper.Source.SDL_APP.getSourceName());
  }
}
