package com.amazon.alexa.sdl.amazonalexaauto;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.amazon.alexa.sdl.AlexaSdlApplication;
import com.amazon.alexa.sdl.RuntimePermissionsRequester;
import com.amazon.alexa.sdl.amazonalexaauto.authorization.AmazonLoginHandler;
import com.amazon.alexa.sdl.amazonalexaauto.utils.CompanionAppUtils;
import com.amazon.alexa.sdl.common.ConnectionManager;
import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.amazon.alexa.sdl.common.build.BuildVariables;
import com.amazon.alexa.sdl.metrics.DcmMetricsHelper;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.smartdevicelink.transport.SdlBroadcastReceiver;

/**
 * Entry screen. It redirects when the companion app is needed, runs the version check and the
 * launch metric, and starts login.
 */
public class MainActivity extends AlexaAutoBaseActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    private static final int PERMISSIONS_REQUEST_CODE = 314;
    public static final String EXTRA_FIRST_RUN = TAG + ".EXTRA_FIRST_RUN";

    private static final ImmutableList<String> WRITE_EXT_STORAGE_PERMISSION = ImmutableList.of(
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

    /**
     * Static, so it survives activity recreation but resets when the process restarts. That limits
     * the launch metric to once per process.
     */
    private static volatile boolean sIsFirstAppLaunch = true;

    private RuntimePermissionsRequester mPermissionRequester;

    private Optional<AmazonLoginHandler> mLoginHandler = Optional.absent();
    private RequestContext mRequestContext;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mPermissionRequester is created only here, so permission results are forwarded to it
        // only in debug builds.
        if (BuildVariables.getInstance().isDebug()) {
            requestRuntimePermissions();
        }

        // Ensure we don't get to this screen if the user does not have the Amazon companion app installed.
        if (CompanionAppUtils.isCompanionAppNeeded(this)) {
            Intent intent = new Intent(this, CompanionAppRequiredActivity.class);
            startActivity(intent);
            // finish() does not end onCreate; the version check and the launch metric below still
            // run on this path.
            finish();
        } else {
            // Increment the installed metric if the companion app was missing on the last run
            sendCompanionAppInstalledMetricIfNecessary();
        }

        Context context = getApplicationContext();

        // Retrieve version management data and show a required update to the user if necessary
        if (!com.amazon.alexa.sdl.common.Constants.CURRENT_VERSION.equals("1.0.0.0")
                && !com.amazon.alexa.sdl.common.Constants.CURRENT_VERSION.equals("1.0.0.0-qa")) {
            DcmMetricsHelper helper = new DcmMetricsHelper(getApplicationContext());
            new VersionManagementController(PreferenceManager.getDefaultSharedPreferences(context), helper)
                    .pullDataAndDisplayRequiredUpdateIfNecessary(context);
        }
        if (sIsFirstAppLaunch) {
            sIsFirstAppLaunch = false;
            // only increment the app launched metric the first time this activity is created in this process
            DcmMetricsHelper dcmMetricsHelper = new DcmMetricsHelper(this);
            dcmMetricsHelper.incrementPMETCounterByOne(DcmMetricsHelper.CounterName.LAUNCHED.getMetricName(),
                    DcmMetricsHelper.Source.MOBILE_APP.getSourceName());
        }

        // Asks SDL whether a router service is already connected, so this app can attach to it.
        SdlBroadcastReceiver.queryForConnectedService(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        /*
         * Create RequestContext object and register it with the AmazonLoginHandler to receive authorization responses.
         */
        mRequestContext = RequestContext.create(this);

        // Properly handle the case where the user may have forcibly terminated the app and is now starting it up fresh
        if (!AmazonLoginHandler.getInstance().isPresent()) {
            AmazonLoginHandler.createInstance(this);
        }
        mLoginHandler = AmazonLoginHandler.getInstance();
        mLoginHandler.get().setRequestContext(mRequestContext);

        // This must run after mLoginHandler is set: the click listener and checkLoginStatus call
        // get() on it. The layout is re-inflated on every start.
        setupInitialViews();
    }

    @Override
    public void onBackPressed() {
        // instead of default behavior of returning to the last activity, go to the home screen
        moveTaskToBack(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onStart always runs before onResume, so mRequestContext is non-null here.
        mRequestContext.onResume();
        if (mLoginHandler.isPresent()) {
            mLoginHandler.get().setShouldBlockRequests(false);
        }
    }

    private void requestRuntimePermissions() {
        // The runnable starts logcat capture once write access to external storage is held,
        // whether it was already granted or granted by the request.
        mPermissionRequester = new RuntimePermissionsRequester(WRITE_EXT_STORAGE_PERMISSION, this, PERMISSIONS_REQUEST_CODE,
                new Runnable() {
                    @Override
                    public void run() {
                        ((AlexaSdlApplication)getApplication()).initializeLogCatCaptor();
                    }
                });
        mPermissionRequester.runActionOrRequestPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mPermissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void sendCompanionAppInstalledMetricIfNecessary() {
        SharedPreferences sharedPreferences = new PreferenceHelper().getDefaultSharedPreferences(getApplicationContext());
        // The flag defaults to false. It is cleared before the metric is sent, so each recorded
        // absence counts only one install.
        boolean companionAppNotPresentOnLastRun = sharedPreferences.getBoolean("companionAppNotPresentOnLastRun", false);
        if (companionAppNotPresentOnLastRun) {
            sharedPreferences.edit().putBoolean("companionAppNotPresentOnLastRun", false).apply();
            DcmMetricsHelper dcmMetricsHelper = new DcmMetricsHelper(getApplicationContext());
            dcmMetricsHelper.incrementPMETCounterByOne(DcmMetricsHelper.CounterName.COMPANION_APP_INSTALLED.getMetricName(),
                    DcmMetricsHelper.Source.MOBILE_APP.getSourceName());
        }
    }

    private void setupInitialViews() {
        final Context context = getApplicationContext();
        final SharedPreferences sharedPreferences = new PreferenceHelper().getDefaultSharedPreferences(context);
        setContentView(R.layout.activity_get_started);
        View getStartedButton = findViewById(R.id.get_started_button);

        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // if device doesn't have internet connection, show dialog
                if (Util.showNoInternetDialogIfNecessary(MainActivity.this)) {
                    return;
                }

                // otherwise, display the log in screen
                mLoginHandler.get().login();
            }
        });

        // If this device has an active internet connection and we previously logged in, go ahead and attempt to check
        // the login status
        final boolean connected = new ConnectionManager().hasActiveInternetConnection(context);
        // Both conditions are needed. A saved loginStatus is only checked when the device is
        // online, and a missing value counts as never logged in.
        if (connected && sharedPreferences.getBoolean("loginStatus", false)) {
            mLoginHandler.get().checkLoginStatus();
        }
    }
}
