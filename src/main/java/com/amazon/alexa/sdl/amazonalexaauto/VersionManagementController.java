/*
 * Fetches version data from a remote AWS Lambda function and stores the recommended and minimum
 * version numbers and messages in the SharedPreferences given to the constructor.
 * connectAndGetData invokes the function, decodes the payload and passes it to
 * putVersionDataInPreferences, which unescapes and parses it through parseJSON. isAppOutOfDate and
 * isNewVersionAlertNeeded compare the installed version with the stored data. The
 * "new_version_alert_shown" flag is shared between these methods so that the new-version dialog
 * appears once per change of recommended or installed version.
 * pullDataAndDisplayRequiredUpdateIfNecessary runs the required-update check, with a fetch in
 * between, on a background thread.
 */
package com.amazon.alexa.sdl.amazonalexaauto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.amazon.alexa.sdl.VersionManagementUtils;
import com.amazon.alexa.sdl.common.LocalBroadcaster;
import com.amazon.alexa.sdl.common.build.BuildVariables;
import com.amazon.alexa.sdl.metrics.DcmMetricsHelper;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.lambda.AWSLambdaClient;
import com.amazonaws.services.lambda.model.InvokeRequest;
import com.amazonaws.services.lambda.model.InvokeResult;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Uses the AWSLambdaClient to make calls to the lambda designed for version management.
 */

public class VersionManagementController {
    private static final String TAG = VersionManagementController.class.getSimpleName();
    private static final String LAMBDA_NAME_TOYOTA = "VersionManagementToyota";
    private static final String IDENTITY_POOL_ID = "us-west-2:00000000-0000-0000-0000-000000000000";
    /**
     * Built once when the class loads, so the locale sent is the one that was the default at that
     * time; later locale changes are not reflected. With an en_US default the payload is
     * {"locale": "en_US", "isPreview": false, "deviceType": "android"}.
     */
    private static final String LAMBDA_PARAMETERS = "{\"locale\": \"" + Locale.getDefault()
        + "\", \"isPreview\": " + Boolean.toString(false)
        + ", \"deviceType\": \"android\"" + "}";
    /**
     * The response must hold both of these keys, each mapping to an object with VERSION_NUM and
     * UPDATE_MESS string members.
     */
    private static final String MIN_VERSION = "minimum-version-android";
    private static final String RECOMMENDED_VERSION = "recommended-version-android";
    private static final String VERSION_NUM = "version-number";
    private static final String UPDATE_MESS = "update-message";

    private SharedPreferences mSharedPreferences;
    private final DcmMetricsHelper mDcmMetricsHelper;

    public VersionManagementController(SharedPreferences sharedPreferences, DcmMetricsHelper dcmMetricsHelper) {
        // A null argument throws NullPointerException here, so every method can use both fields
        // without checks.
        mSharedPreferences = Preconditions.checkNotNull(sharedPreferences);
        mDcmMetricsHelper = Preconditions.checkNotNull(dcmMetricsHelper);
    }

    // Parses a JSON string in the form of a jsonobject
    private static com.google.gson.JsonObject parseJSON(String json) {
        JsonParser parser = new JsonParser();
        // The payload arrives as a quoted, escaped string, so it is unescaped first.
        // getAsJsonObject throws if the result is not a JSON object, and that exception is caught
        // in connectAndGetData.
        final String unescapedJson = unescapeString(json);

        return parser.parse(unescapedJson).getAsJsonObject();
    }

    // Puts the versions and version messages in the preferences
    private void putVersionDataInPreferences(String json) {
        JsonObject version = parseJSON(json);
        // Read before any edit so the new recommended version can be compared with the stored one.
        String oldVersionNum = mSharedPreferences.getString(
                "latest-version-android-num", null);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        //get parts of the JSON
        String recVerNum = version.get(RECOMMENDED_VERSION).getAsJsonObject().get(VERSION_NUM).
                getAsString();
        // A missing key makes get return null and throws NullPointerException. All four reads
        // happen before any put, so a malformed response leaves the stored data unchanged.
        String recUM = version.get(RECOMMENDED_VERSION).getAsJsonObject().get(UPDATE_MESS).
                getAsString();
        String minVerNum = version.get(MIN_VERSION).getAsJsonObject().get(VERSION_NUM).
                getAsString();
        String minUM = version.get(MIN_VERSION).getAsJsonObject().get(UPDATE_MESS).getAsString();
        // Clearing the flag only when the recommended number changes makes the dialog eligible
        // again for each new release. On first run oldVersionNum is null, so the flag is written
        // as false.
        if (recVerNum != null && !recVerNum.equals(oldVersionNum)) {
            editor.putBoolean("new_version_alert_shown", false);
        }

        editor.putString("latest-version-android-num", recVerNum);
        editor.putString("latest-version-android-message", recUM);
        editor.putString("min-version-android-num", minVerNum);
        editor.putString("min-version-android-message", minUM);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    // Un-escapes the JSON string
    private static String unescapeString(String newStr) {
        // The patterns match a literal backslash followed by n or t, not real newlines or tabs.
        // The third removes every remaining backslash, and the substring drops the first and last
        // characters. For example, "{\"a\":1}" with its outer quotes becomes {"a":1}. An input
        // shorter than two characters throws.
        newStr = newStr.replaceAll("\\\\n","");
        newStr = newStr.replaceAll("\\\\t","");
        newStr = newStr.replaceAll("\\\\","");
        return newStr.substring(1, newStr.length() -1);
    }

    // Invokes the lambda
    // Returns a boolean of whether the connection was successful or not
    public boolean connectAndGetData() {
        InvokeRequest invokeRequest;
        // A new client and credentials provider are built on each call; invoke below does blocking
        // network I/O, so this must not run on the main thread.
        AWSLambdaClient client = new AWSLambdaClient(new CognitoCredentialsProvider(
                IDENTITY_POOL_ID, Regions.US_WEST_2));
        client.setRegion(Region.getRegion(Regions.US_WEST_2));
        invokeRequest = new InvokeRequest();
        invokeRequest.withPayload(ByteBuffer.wrap(LAMBDA_PARAMETERS.getBytes()));
        // The function name is set only when the build variant check holds.
        if (BuildVariables.getInstance().isToyotaOrLexusVariant()) {
            invokeRequest.withFunctionName(LAMBDA_NAME_TOYOTA);
        }
        // Any failure, whether network, Lambda or parsing, is turned into false, and the stored
        // data is left as it was.
        try {
            InvokeResult result = client.invoke(invokeRequest);
            ByteBuffer data = result.getPayload();
            // Decodes the whole backing array of the payload buffer as UTF-8.
            String jsonResult = new String(data.array(), StandardCharsets.UTF_8);
            putVersionDataInPreferences(jsonResult);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Displays a dialog alerting the user that there is a new version of the app and allows the
     * user to open up the Google Play Store for this app
     */
    public void displayNewVersionAlert(final Activity activity) {

        // The neutral button counts the update choice and opens the store link. Cancelling with
        // back or an outside tap counts the "later" choice.
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setNeutralButton("View app on Google Play",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        mDcmMetricsHelper.incrementPMETCounterByOne(
                                DcmMetricsHelper.CounterName.UPDATE_OPTION_CHOSEN_FOR_NEW_VERSION_ALERT.getMetricName(),
                                DcmMetricsHelper.Source.MOBILE_APP.getSourceName());
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(com.amazon.alexa.sdl.common.Constants.GOOGLE_PLAY_LINK));
                        activity.startActivity(intent);
                    }
                });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mDcmMetricsHelper.incrementPMETCounterByOne(
                        DcmMetricsHelper.CounterName.LATER_OPTION_CHOSEN_FOR_NEW_VERSION_ALERT.getMetricName(),
                        DcmMetricsHelper.Source.MOBILE_APP.getSourceName());
            }
        });
        // Shows the stored recommended-version message, which is null if no data has been fetched
        // yet.
        alert.setMessage(mSharedPreferences.getString("latest-version-android-message", null));
        final AlertDialog alertDialog = alert.create();
        // The flag is set before the dialog shows, so it counts as shown however the user
        // dismisses it.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("new_version_alert_shown", true);
        editor.apply();
        alertDialog.show();

    }

    /**
     * Displays that an update is required in the app, using the AlertActivity.
     */
    public void displayRequiredUpdate(final Context context) {
        // The broadcast lets in-app listeners react before AlertActivity is launched.
        Intent intent = new Intent("appUpdateRequired");
        new LocalBroadcaster(context).broadcast(intent);

        mDcmMetricsHelper.incrementPMETCounterByOne(
                DcmMetricsHelper.CounterName.REQUIRED_UPDATE_ALERT_DISPLAYED.getMetricName(),
                DcmMetricsHelper.Source.MOBILE_APP.getSourceName());
        Intent alertIntent = new Intent(context, AlertActivity.class);
        // NEW_TASK lets a non-Activity context, such as the one used from the background thread,
        // start the activity. CLEAR_TASK removes the existing activities of that task first.
        alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(alertIntent);
    }

    /**
     * Checks to see whether or not the inputted app version is out of date (if the inputted
     * version is less than the recommended version)
     */
    @VisibleForTesting
    public boolean isAppOutOfDate(String appYearVersion) {
        String latestYearVersion = mSharedPreferences.getString(
                "latest-version-android-num", null);
        // With no fetched data the app is never treated as out of date.
        if (latestYearVersion == null) {
            return false;
        }
        // Out of date when compareVersions returns a negative value, that is when the app version
        // sorts before the stored recommended one.
        return VersionManagementUtils.compareVersions(appYearVersion, latestYearVersion) < 0;
    }

    /**
     * Determines whether or not a new version alert dialog must be displayed to the user
     */
    public boolean isNewVersionAlertNeeded(String yearVersion) {
        String oldYearVersion = mSharedPreferences.getString(
                "version-code", null);
        // The installed version differs from the last recorded one, for example on first run
        // (stored null) or after an upgrade. The flag is reset so the alert can show for the new
        // install. A null yearVersion throws here.
        if (!yearVersion.equals(oldYearVersion)) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString("version-code", yearVersion);
            editor.putBoolean("new_version_alert_shown", false);
            editor.apply();
        }
        // Sees the reset above immediately, because apply updates the in-memory copy
        // synchronously.
        boolean alertShown = mSharedPreferences.getBoolean(
                "new_version_alert_shown", false);
        // Example: stored latest "2.0", app "1.5" and flag false gives true. Once
        // displayNewVersionAlert sets the flag, this returns false until either version number
        // changes.
        return isAppOutOfDate(yearVersion) && !alertShown;
    }

    /**
     * Checks if an update is required, displays update required dialog if this is this case. If
     * the update is not required, pulls the most recent data and then checks to see if an
     * update is required, displaying the dialog if this is the case.
     */
    public void pullDataAndDisplayRequiredUpdateIfNecessary(final Context context) {
        // The thread keeps the blocking Lambda call off the caller's thread; displayRequiredUpdate
        // also runs on this thread.
        Thread versionThread = new Thread (new Runnable() {
            @Override
            public void run() {
                // Checks the cached data first so a required update is shown without waiting for
                // the network.
                boolean appUpdateRequired = VersionManagementUtils.isAppUpdateRequired(
                        com.amazon.alexa.sdl.common.Constants.CURRENT_VERSION, mSharedPreferences);

                if (appUpdateRequired) {
                    displayRequiredUpdate(context);
                } else {
                    // The result is ignored; if the fetch fails, the second check sees the same
                    // cached data and gives the same answer.
                    connectAndGetData();
                    appUpdateRequired = VersionManagementUtils.isAppUpdateRequired(
                            com.amazon.alexa.sdl.common.Constants.CURRENT_VERSION, mSharedPreferences);
                    if (appUpdateRequired) {
                        displayRequiredUpdate(context);
                    }
                }
            }
        });
        versionThread.start();
    }
}
