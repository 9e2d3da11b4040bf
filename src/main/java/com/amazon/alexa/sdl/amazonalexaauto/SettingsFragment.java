/*
 * Builds the settings screen from the settings XML resource and wires each menu entry to an
 * action: some open a web, PDF or tips fragment over the activity's content area with a back-stack
 * entry, others log out, open the system app-details screen, or are removed depending on build
 * type, flavor or permission needs. The wake-word and location switches are gated on runtime
 * permissions: turning either on returns false from its change listener and hands off to a lazily
 * created RuntimePermissionsRequester, whose callback checks the switch once the action can run. A
 * shared-preferences listener registered in onCreate mirrors outside changes of the wake-word key
 * into its switch and is unregistered in onDestroy. The erase-map-app entry is re-evaluated on
 * every onResume.
 */
package com.amazon.alexa.sdl.amazonalexaauto;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;

import com.amazon.alexa.sdl.RuntimePermissionsRequester;
import com.amazon.alexa.sdl.SdlGpsDataCache;
import com.amazon.alexa.sdl.amazonalexaauto.authorization.AmazonLoginHandler;
import com.amazon.alexa.sdl.amazonalexaauto.dialog.DialogHelper;
import com.amazon.alexa.sdl.amazonalexaauto.utils.LogCatCaptor;
import com.amazon.alexa.sdl.amazonalexaauto.views.FeedbackWebViewFragment;
import com.amazon.alexa.sdl.amazonalexaauto.views.PdfRendererFragment;
import com.amazon.alexa.sdl.amazonalexaauto.views.ThingsToTryViewFragment;
import com.amazon.alexa.sdl.amazonalexaauto.views.WebViewFragmentHelper;
import com.amazon.alexa.sdl.common.LocalBroadcaster;
import com.amazon.alexa.sdl.common.PermissionsHelper;
import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.amazon.alexa.sdl.common.build.BuildType;
import com.amazon.alexa.sdl.common.build.BuildVariables;
import com.amazon.alexa.sdl.vox.context.MobileDeviceGpsContextResolver;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class SettingsFragment extends PreferenceFragment {

    private static final String TAG = SettingsFragment.class.getSimpleName();
    private static final String PACKAGE = "package";
    private static final String MENU = "menu";
    private static final String MENU_FEEDBACK = "menu_feedback";
    private static final String MENU_TERMS_AND_CONDITIONS = "menu_terms_and_conditions";
    private static final String MENU_LEGAL_NOTICES = "menu_legal_notices";
    private static final String MENU_MANUFACTURER_TERMS_AND_CONDITIONS = "menu_manufacturer_terms_and_conditions";
    private static final String MENU_HELP = "menu_help";
    private static final String MENU_SIGNOUT = "menu_sign_out";
    private static final String MENU_DEBUG = "menu_debug";
    private static final String MENU_SAVE_AND_CLOSE = "menu_save_and_close";
    private static final String SEND_LOG_EMAIL_PREFERENCE_KEY = "menu_log_email";
    private static final String EMAIL_PICKER_TEXT = "Pick email client.";
    private static final String MENU_PERMISSIONS = "menu_manage_permissions_text";
    private static final String BETA_TERMS_URL = "file:///android_asset/About.html";
    /**
     * Length of the blocking pause, in milliseconds, that the debug save-and-close action takes
     * after logout and before it ends the process.
     */
    private static final int SLEEP_TIME_MILLIS = 3000;

    /**
     * Constants for settings menu <map app preference remover>.
     */
    private static final String MENU_ERASE_DEFAULT_MAP_APP = "menu_erase_default_map_app";

    /**
     * Kept in a field so onDestroy can unregister the same instance; SharedPreferences holds
     * registered listeners weakly, so this strong reference also keeps the listener alive.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mWakeWordEnabledExternalChangeListener;

    private SwitchPreference mWakeWordPreference;
    /**
     * Created on first use by getPermissionRequester and then reused for every later microphone
     * request.
     */
    private Optional<RuntimePermissionsRequester> mMicRuntimePermissionsRequester = Optional.absent();

    private SwitchPreference mLocationPreference;
    private LocationToggleController mLocationToggleController;
    /**
     * Created on first use by getPermissionRequester and then reused for every later location
     * request.
     */
    private Optional<RuntimePermissionsRequester> mLocationRuntimePermissionsRequester = Optional.absent();

    /**
     * Key of the things-to-try item.
     */
    private static final String MENU_THINGS_TO_TRY = "menu_things_to_try";
    /**
     * Public key of the navigation entry that setupSyncNavigationPreference removes from the menu.
     */
    public static final String SYNC_NAVIGATION_PERFERENCE = "menu_gps_toggle";

    /**
     * Requires MENU_SAVE_AND_CLOSE, SEND_LOG_EMAIL_PREFERENCE_KEY and MENU_DEBUG to exist in the
     * settings XML and MENU to be a PreferenceCategory; a missing key gives a null from
     * findPreference and the call on it throws.
     */
    private void setupDebugPreference() {
        /**
         * Show the debug menu in Debug builds and remove it from Release builds.
         */
        if (BuildVariables.getInstance().getBuildType().equals(BuildType.DEBUG)) {
            findPreference(MENU_SAVE_AND_CLOSE).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The cast requires the hosting activity to be a SettingsActivity; its logout
                    // receiver is unregistered before logout() is called on the login handler.
                    BroadcastReceiver logoutReceiver = ((SettingsActivity)getActivity()).getLogoutReceiver();
                    LocalBroadcaster localBroadcaster = new LocalBroadcaster(getActivity());
                    localBroadcaster.unregisterReceiver(logoutReceiver);
                    Optional<AmazonLoginHandler> amazonLoginHandlerInstance = AmazonLoginHandler.getInstance();
                    if (amazonLoginHandlerInstance.isPresent()) {
                        localBroadcaster.unregisterReceiver(logoutReceiver);
                        amazonLoginHandlerInstance.get().logout();
                    }
                    try {
                        // Blocks the calling thread for the full 3000 ms unless interrupted; an
                        // interruption only shortens the wait.
                        Thread.sleep(SLEEP_TIME_MILLIS);
                    } catch(InterruptedException ex) {
                        // Interrupted early; proceed with closing anyway.
                    }
                    // finishAffinity closes every activity in this task's affinity, then
                    // System.exit(0) ends the process, so the return below is not reached when
                    // exit succeeds.
                    getActivity().finishAffinity();
                    System.exit(0);
                    return true;
                }
            });
            findPreference(SEND_LOG_EMAIL_PREFERENCE_KEY)
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Stops log capture, builds the send-log email intent from the entry's
                            // new value as a string, shows a chooser, then starts capture again;
                            // returning true lets the entry keep the typed value.
                            LogCatCaptor logCatCaptor = LogCatCaptor.getInstance(
                                    getActivity().getApplicationContext());
                            logCatCaptor.terminate();
                            Intent sendEmailIntent = logCatCaptor.createSendLogFileAsEmailIntent(
                                    newValue.toString());
                            startActivity(Intent.createChooser(sendEmailIntent, EMAIL_PICKER_TEXT));
                            // startActivity does not wait for the email client, so capture
                            // restarts as soon as the chooser is launched.
                            logCatCaptor.initialize();
                            return true;
                        }
                    });
        } else {
            // Non-debug builds drop the whole debug entry from the menu category, so neither debug
            // listener is ever attached.
            Preference target = findPreference(MENU_DEBUG);
            ((PreferenceCategory)findPreference(MENU)).removePreference(target);
        }
    }

    /**
     * Enables the "Erase default map app" preference only while a default map app is stored.
     */
    private void setupEraseDefaultMapApp() {
        // Called from onResume, so the enabled state follows the stored map-app key each time the
        // screen comes back.
        final Preference mapAppPreference = findPreference(MENU_ERASE_DEFAULT_MAP_APP);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The entry is enabled only while the DEFAULT_MAP_PREFERENCE key is stored; its value is
        // not read.
        if (!sharedPref.contains("com.amazon.alexa.sdl.DEFAULT_MAP_PREFERENCE")) {
            //no need to allow erasing if there are no extant external map preferences
            mapAppPreference.setEnabled(false);
        } else {
            mapAppPreference.setEnabled(true);
            // A new click listener is set on each resume where the key exists, replacing the one
            // set before.
            mapAppPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Both map keys are removed in one edit; apply updates the in-memory values at
                    // once and writes to disk in the background.
                    sharedPref.edit()
                            .remove("com.amazon.alexa.sdl.DEFAULT_MAP_PREFERENCE")
                            .remove("com.amazon.alexa.sdl.DEFAULT_MAP_PACKAGE")
                            .apply();
                    DialogHelper.createMapAppResetDialog(getActivity()).show();
                    // Disabled right after erasing so it cannot be clicked again until a later
                    // resume finds the key stored again.
                    mapAppPreference.setEnabled(false);
                    return true;
                }
            });
        }
    }

    /**
     * Flavors listed in Constants.RELEASE_BUILDS lose the feedback entry; every other flavor gets
     * a click handler that opens the feedback survey page.
     */
    private void setupFeedbackPreference() {
        if (!Constants.RELEASE_BUILDS.contains(BuildVariables.getInstance().getFlavor())) {
            findPreference(MENU_FEEDBACK).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // showNoInternetDialogIfNecessary returns true when it has shown the offline
                    // dialog, so the fragment opens only while a connection is reported.
                    if (!Util.showNoInternetDialogIfNecessary(getActivity())) {
                        // Replacing android.R.id.content and adding a back-stack entry puts the
                        // page over this fragment, and Back returns to settings.
                        getFragmentManager()
                                .beginTransaction()
                                .replace(
                                        android.R.id.content,
                                        FeedbackWebViewFragment.newInstance(Util.generateFeedbackUrl(getActivity())))
                                .addToBackStack(MENU_FEEDBACK)
                                .commit();
                    }
                    // The click counts as handled whether or not the page was opened.
                    return true;
                }
            });
        } else {
            Preference target = findPreference(MENU_FEEDBACK);
            ((PreferenceCategory)findPreference(MENU)).removePreference(target);
        }
    }

    /**
     * Opens the help page named by the help_text_url string resource, only while online.
     */
    private void setupHelpPreference() {
        findPreference(MENU_HELP).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (!Util.showNoInternetDialogIfNecessary(getActivity())) {
                    getFragmentManager()
                            .beginTransaction()
                            .replace(
                                    android.R.id.content,
                                    WebViewFragmentHelper.newInstance(
                                            getResources().getString(R.string.help_text_url)))
                            .addToBackStack(MENU_HELP)
                            .commit();
                }
                return true;
            }
        });
    }

    /**
     * Shows the bundled About.html asset; there is no connectivity check because the page is a
     * local file.
     */
    private void setupLegalNoticesPreference() {
        findPreference(MENU_LEGAL_NOTICES).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getFragmentManager()
                        .beginTransaction()
                        .replace(
                                android.R.id.content,
                                WebViewFragmentHelper.newInstance(BETA_TERMS_URL))
                        .addToBackStack(MENU_LEGAL_NOTICES)
                        .commit();
                return true;
            }
        });
    }

    /**
     * Restores the saved switch state only when the key exists and fine-location permission is
     * granted; for example a stored true with the permission revoked shows the switch off, and
     * with no stored key the XML default stays.
     */
    private void setupLocationPreference() {
        PreferenceHelper preferenceHelper = new PreferenceHelper();
        SharedPreferences pref = preferenceHelper.getDefaultSharedPreferences(getActivity());

        mLocationPreference = (SwitchPreference) findPreference("menu_location");
        mLocationToggleController = new LocationToggleController(getActivity());

        PermissionsHelper permissionsHelper = new PermissionsHelper();
        boolean hasPermission = permissionsHelper.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);

        if (pref.contains("menu_location")) {
            mLocationPreference.setChecked(hasPermission  && pref.getBoolean("menu_location", false));
        }


        /** False means to wait before trying on the listener callback*/
        mLocationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning on always returns false so the switch is not flipped here; it is checked
                // later by the requester's callback.
                boolean isEnabled = true;
                if (Boolean.TRUE.equals(newValue)) {
                    LocationManager locationManager = (LocationManager) getActivity().
                            getSystemService(Context.LOCATION_SERVICE);
                    boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    // If the GPS provider is off and the controller reports GPS hardware, the
                    // controller is asked to enable location; otherwise the permission request
                    // runs directly.
                    if (!gpsEnabled && mLocationToggleController.hasGPSDevice()) {
                        mLocationToggleController.enableLocation();
                    } else {
                        // 3 is the location permission request code
                        getPermissionRequester(
                                Constants.REQUEST_LOCATION_PERMISSION_CODE,
                                ImmutableList.of(Manifest.permission.ACCESS_FINE_LOCATION))
                                .get().runActionOrRequestPermissions();
                    }
                    return false;
                }

                // Turning off stops any running location-update request in the GPS context
                // resolver, flushes the fused provider's batched locations and clears the cached
                // GPS data before the switch is allowed to go off.
                Optional<MobileDeviceGpsContextResolver> mobileDeviceGpsContextResolver = MobileDeviceGpsContextResolver.getInstance();
                if(mobileDeviceGpsContextResolver.isPresent()) {
                    mobileDeviceGpsContextResolver.get().removeRequestLocationUpdatesIfRunning();
                }
                FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
                fusedLocationProviderClient.flushLocations();
                SdlGpsDataCache sdlGpsDataCache = SdlGpsDataCache.getInstance();
                sdlGpsDataCache.clearCache();

                // Returned true here, so the framework accepts the off state and stores it.
                return isEnabled;
            }
        });
    }

    /**
     * For the build variants BuildVariables flags here, the || short-circuits and the PDF opens
     * with no connectivity check or dialog; other variants need a connection.
     */
    private void setupManufacturerTermsAndConditionsPreference() {
        findPreference(MENU_MANUFACTURER_TERMS_AND_CONDITIONS).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        /**
                         * Allow terms and conditions to be accessed from settings menu in any state for Toyota, even without
                         * an internet connection.
                         * Allow terms and conditions to be accessed from settings menu in any state for Lexus, even without
                         * an internet connection.
                         */
                        if (BuildVariables.getInstance().isToyotaOrLexusVariant() ||
                                !Util.showNoInternetDialogIfNecessary(getActivity())) {
                            // A new PdfRendererFragment is created per click and added under the
                            // tag pdf_renderer.
                            getFragmentManager()
                                    .beginTransaction()
                                    .replace(android.R.id.content,
                                             new PdfRendererFragment(),
                                             "pdf_renderer")
                                    .addToBackStack(MENU_MANUFACTURER_TERMS_AND_CONDITIONS)
                                    .commit();
                        }
                        return true;
                    }
                });
    }


    /**
     * The entry is removed from the MENU group when runtime permissions are not required;
     * otherwise a click opens the system app-details screen.
     */
    private void setupPermissionPreference() {
        final Preference target = findPreference(MENU_PERMISSIONS);
        if(!Util.isRuntimePermissionsRequired()) {
            (( PreferenceGroup ) findPreference(MENU)).removePreference(target);
        }
        else {
            target.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // NEW_TASK together with CLEAR_TASK starts the system screen in a fresh task
                    // instead of on top of this one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // Builds a URI of the form package:<applicationId>, which the app-details
                    // action uses to pick the app to show.
                    Uri uri = Uri.fromParts(PACKAGE, BuildVariables.getInstance().getApplicationId(), null);
                    intent.setData(uri);
                    startActivity(intent);
                    return true;
                }
            });
        }
    }

    /**
     * Logs out only when a login handler instance exists; otherwise the click does nothing beyond
     * being marked handled.
     */
    private void setupSignoutPreference() {
        findPreference(MENU_SIGNOUT).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Optional<AmazonLoginHandler> amazonLoginHandlerInstance = AmazonLoginHandler.getInstance();
                if (amazonLoginHandlerInstance.isPresent()) {
                    amazonLoginHandlerInstance.get().logout();
                }
                return true;
            }
        });
    }

    /**
     * Removes the sync navigation and location preferences on all builds.
     */
    private void setupSyncNavigationPreference() {
        // Must run after setupLocationPreference, because it removes mLocationPreference, which is
        // null before that method assigns it.
        final Preference target = findPreference(SYNC_NAVIGATION_PERFERENCE);
        ((PreferenceCategory)findPreference(MENU)).removePreference(target);
        ((PreferenceCategory)findPreference(MENU)).removePreference(mLocationPreference);
    }

    /**
     * Opens the terms page named by the amazon_terms_and_conditions_url string resource, only
     * while online.
     */
    private void setupTermsAndConditionsPreference() {
        findPreference(MENU_TERMS_AND_CONDITIONS).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (!Util.showNoInternetDialogIfNecessary(getActivity())) {
                    getFragmentManager()
                            .beginTransaction()
                            .replace(
                                    android.R.id.content,
                                    WebViewFragmentHelper.newInstance(
                                            getResources().getString(R.string.amazon_terms_and_conditions_url)))
                            .addToBackStack(MENU_TERMS_AND_CONDITIONS)
                            .commit();
                }
                return true;
            }
        });
    }

    private void setupThingsToTryPreference() {
        // One fragment instance is created at setup and reused on every click; its getTag() is
        // null until it has been added once, so the first replace uses a null tag.
        final ThingsToTryViewFragment fragment = new ThingsToTryViewFragment();
        findPreference(MENU_THINGS_TO_TRY).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getFragmentManager()
                        .beginTransaction()
                        .replace(android.R.id.content, fragment, fragment.getTag())
                        .addToBackStack(MENU_THINGS_TO_TRY)
                        .commit();
                return true;
            }
        });
    }

    /**
     * On the variants BuildVariables flags here, the switch gets different title and summary
     * strings; the permission and listener logic is the same for all builds.
     */
    private void setupWakeWordPreference() {
        PreferenceHelper preferenceHelper = new PreferenceHelper();
        final SharedPreferences pref = preferenceHelper.getDefaultSharedPreferences(getActivity());

        mWakeWordPreference = (SwitchPreference) findPreference("menu_wakeword");
        if (BuildVariables.getInstance().isToyotaOrLexusVariant()) {
            mWakeWordPreference.setTitle(R.string.menu_avalon_hands_free_text);
            mWakeWordPreference.setSummary(R.string.menu_avalon_hands_free_subtext);
        }

        PermissionsHelper permissionsHelper = new PermissionsHelper();
        boolean hasPermission = permissionsHelper.hasPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
        // Same restore rule as the location switch: a stored true shows as on only while
        // RECORD_AUDIO is granted.
        if (pref.contains("menu_wakeword")) {
            mWakeWordPreference.setChecked(hasPermission  && pref.getBoolean("menu_wakeword", false));
        }

        // Mirrors outside writes of menu_wakeword into the switch; it reads the value back from
        // the captured pref rather than the callback argument, with false when the key has been
        // removed.
        mWakeWordEnabledExternalChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if ("menu_wakeword".equals(key)) {
                    mWakeWordPreference.setChecked(pref.getBoolean("menu_wakeword", false));
                }
            }
        };
        pref.registerOnSharedPreferenceChangeListener(mWakeWordEnabledExternalChangeListener);

        /** False means to wait before trying on the listener callback*/
        mWakeWordPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Permission is checked again at change time because it may have been granted or
                // revoked since setup.
                PermissionsHelper permissionsHelper = new PermissionsHelper();
                boolean hasPermission = permissionsHelper.hasPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
                // For example, without the permission and turning on, isEnabled is false and the
                // switch stays off until the requester's callback checks it; turning off always
                // yields false.
                boolean isEnabled = hasPermission && (Boolean) newValue;
                mWakeWordPreference.setChecked(isEnabled);

                if (Boolean.TRUE.equals(newValue)) {
                    // 2 is the microphone permission request code
                    getPermissionRequester(
                            Constants.REQUEST_MIC_PERMISSION_CODE,
                            ImmutableList.of(Manifest.permission.RECORD_AUDIO))
                            .get().runActionOrRequestPermissions();
                    // Returning false stops the framework from storing newValue itself; the state
                    // already set above, or the callback after a grant, decides what is shown.
                    return false;
                }

                // Turning off is accepted as is, after the switch was already set unchecked above.
                return true;
            }
        });
    }

    /**
     * One requester per request code is cached in the fields, so requiredPermissions is used only
     * on the first call for a code and ignored afterwards. Any other code returns absent, and
     * callers call get() straight away, so they must pass one of the two codes handled here.
     */
    public Optional<RuntimePermissionsRequester> getPermissionRequester(
            final int permissionRequestCode, List<String> requiredPermissions) {
        Optional<RuntimePermissionsRequester> result = Optional.absent();
        switch (permissionRequestCode) {
            case Constants.REQUEST_LOCATION_PERMISSION_CODE:
                if (!mLocationRuntimePermissionsRequester.isPresent()) {
                    mLocationRuntimePermissionsRequester = Optional.of(
                            new RuntimePermissionsRequester(requiredPermissions, getActivity(), permissionRequestCode, new Runnable() {
                                @Override
                                public void run() {
                                    // The permission-granted action only checks the switch; the
                                    // location work itself is not started here.
                                    mLocationPreference.setChecked(true);
                                }
                            }));
                }
                result = mLocationRuntimePermissionsRequester;
                break;
            case Constants.REQUEST_MIC_PERMISSION_CODE:
                if (!mMicRuntimePermissionsRequester.isPresent()) {
                    mMicRuntimePermissionsRequester = Optional.of(
                            new RuntimePermissionsRequester(requiredPermissions, getActivity(), permissionRequestCode, new Runnable() {
                                @Override
                                public void run() {
                                    // As with location, the grant action only checks the wake-word
                                    // switch.
                                    mWakeWordPreference.setChecked(true);
                                }
                            }));
                }
                result = mMicRuntimePermissionsRequester;
                break;
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A white, clickable root keeps this screen opaque and stops touches from reaching
        // fragments beneath it in the back stack.
        this.getView().setBackgroundColor(Color.WHITE);
        this.getView().setClickable(true); // block clicks through backstack
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: every setup method below looks up entries with findPreference, which
        // needs the XML loaded.
        addPreferencesFromResource(R.xml.settings);

        setupFeedbackPreference();
        setupTermsAndConditionsPreference();
        setupManufacturerTermsAndConditionsPreference();
        setupHelpPreference();
        setupSignoutPreference();
        setupDebugPreference();
        setupLegalNoticesPreference();
        setupPermissionPreference();
        setupWakeWordPreference();
        // Location setup must precede setupSyncNavigationPreference, which removes
        // mLocationPreference; the listeners stay attached to the removed switch.
        setupLocationPreference();
        setupSyncNavigationPreference();
        setupThingsToTryPreference();
     }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Removes the wake-word mirror listener registered in setupWakeWordPreference;
        // getActivity() must still return the activity here.
        pref.unregisterOnSharedPreferenceChangeListener(mWakeWordEnabledExternalChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done on resume rather than once in onCreate so the entry reflects map-app keys changed
        // while the screen was away.
        setupEraseDefaultMapApp();
    }

    /**
     * Acts only on a REQUEST_LOCATION_SETTINGS result of RESULT_OK; any other pair is ignored. The
     * retry reuses the cached location requester, whose grant action checks the location switch.
     */
    public void setLocationOn(int requestCode, int resultCode) {
        if (Constants.REQUEST_LOCATION_SETTINGS == requestCode && Activity.RESULT_OK == resultCode) {
            // Retry
            getPermissionRequester(
                    Constants.REQUEST_LOCATION_PERMISSION_CODE,
                    ImmutableList.of(Manifest.permission.ACCESS_FINE_LOCATION))
                    .get().runActionOrRequestPermissions();
        }
    }
}
