/*
 * Tutorial page that asks for the fine-location runtime permission and, when the GPS provider is
 * off but GPS hardware exists, asks LocationToggleController to turn location on. newInstance
 * stores two flags in the arguments, which onCreateView reads. On a first run the button is
 * hidden, so the host's next button drives the request through onNextAction, which also keeps the
 * host's callback. onRequestPermissionsResult flips the button to its granted child and turns on
 * the location preference. It finishes the activity when opened as the post-GPS-update page, and
 * on a first run resumes the host by running the stored callback.
 */
package com.amazon.alexa.sdl.amazonalexaauto.tutorial;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.amazon.alexa.sdl.amazonalexaauto.LocationToggleController;
import com.amazon.alexa.sdl.amazonalexaauto.Constants;
import com.amazon.alexa.sdl.amazonalexaauto.R;
import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.google.common.base.Optional;

public class GpsPermissionsTutorialFragment extends Fragment implements AlexaAutoTutorialFragment {
  private static final String TAG =
      GpsPermissionsTutorialFragment.class.getSimpleName();
  private static final String ARG_IS_FIRST_RUN =
      TAG + ".ARG_IS_FIRST_RUN";
  private static final String ARG_IS_FIRST_GPS_UPDATE_RUN =
      TAG + ".ARG_IS_FIRST_GPS_UPDATE_RUN";


  /**
   * Only one permission is requested, and onRequestPermissionsResult compares element 0 alone, so
   * any entry added here is requested but not checked in the result.
   */
  private static final String[] REQUIRED_LOCATION_PERMISSION = new String[]{
          Manifest.permission.ACCESS_FINE_LOCATION
  };

  private Context mContext;
  private ViewSwitcher mPermissionButtonViewSwitcher;
  private boolean mIsFirstRun;
  private boolean mIsFirstGpsUpdateRun;
  /**
   * Holds the callback from the host's latest onNextAction call; while absent, a permission result
   * advances nothing.
   */
  private Optional<Runnable> mNextAction = Optional.absent();
  private LocationToggleController mLocationToggleController;
  private LocationManager mLocationManager;

  private final View.OnClickListener mRequestPermissionsOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      requestPermissionsIfNecessary();
    }
  };

  /**
   * Returns false at the first entry not granted to the hosting activity, and true once every
   * entry has passed.
   */
  private boolean hasRequiredPermissions() {
    for (String permission : REQUIRED_LOCATION_PERMISSION) {
      if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  public static GpsPermissionsTutorialFragment newInstance(boolean isFirstRun, boolean isFirstGpsRun) {
    GpsPermissionsTutorialFragment fragment = new GpsPermissionsTutorialFragment();
    Bundle args = new Bundle();
    args.putBoolean(ARG_IS_FIRST_RUN, isFirstRun);
    args.putBoolean(ARG_IS_FIRST_GPS_UPDATE_RUN, isFirstGpsRun);
    fragment.setArguments(args);
    return fragment;
  }

  private void requestPermissionsIfNecessary() {
    // On a first run the request is made even when permission is already held, so a result always
    // comes back to run the stored callback; otherwise a held permission only flips the button and
    // no prompt appears.
    if (mIsFirstRun || !updateButtonIfHasPermissions()) {
      // Location is switched on only when the GPS provider is off and the device reports GPS
      // hardware; this runs before the permission prompt in either case.
      if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && mLocationToggleController.hasGPSDevice()) {
        mLocationToggleController.enableLocation();
      }
      requestPermissions(REQUIRED_LOCATION_PERMISSION, Constants.REQUEST_LOCATION_PERMISSION_CODE);
    }
  }

  /**
   * Returns whether the permission is held and, when it is, also moves the switcher to its granted
   * child so the button matches.
   */
  private boolean updateButtonIfHasPermissions() {
    if (hasRequiredPermissions()) {
      // The second child is the granted state, whichever state the button was in.
      mPermissionButtonViewSwitcher.setDisplayedChild(1);
      return true;
    }

    return false;
  }

  @Override
  public String getNextButtonText() {
    return getString(R.string.enable_permissions_btn_text);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    mContext = context;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    final View rootView = inflater.inflate(R.layout.fragment_location_permissions_tutorial, container, false);

    mPermissionButtonViewSwitcher = rootView.findViewById(R.id.permissions_btn_viewswitcher);
    // Both flags come from the arguments set by newInstance and default to false when missing;
    // they are read only once the view is built.
    mIsFirstRun = getArguments().getBoolean(ARG_IS_FIRST_RUN, false);
    mIsFirstGpsUpdateRun = getArguments().getBoolean(ARG_IS_FIRST_GPS_UPDATE_RUN, false);
    // The hidden button leaves onNextAction as the only way to start a request on a first run.
    if (mIsFirstRun) {
      mPermissionButtonViewSwitcher.setVisibility(View.GONE);
    } else {
      mPermissionButtonViewSwitcher.findViewById(R.id.enable_permissions_btn)
              .setOnClickListener(mRequestPermissionsOnClickListener);
      updateButtonIfHasPermissions();
    }

    // The location manager and toggle controller are created only here, so
    // requestPermissionsIfNecessary must not run before onCreateView has returned.
    mLocationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
    mLocationToggleController = new LocationToggleController(getActivity());

    return rootView;
  }

  @Override
  public void onNextAction(Runnable onComplete) {
    this.mNextAction = Optional.of(onComplete);
    requestPermissionsIfNecessary();

    // Uses the same named preferences file and key that GpsUpdateTutorialActivity clears when it
    // opens this page.
    SharedPreferences prefs = getContext().getSharedPreferences("com.amazon.alexa.sdl.sample",
        Context.MODE_PRIVATE);

    //Finish the activity if the first-run-after-GPS-update flag is still set.
    if (prefs.getBoolean("isFirstRunAfterGpsUpdate", false)) {
      getActivity().finish();
    }

    //Clear the first-run-after-GPS-update flag.
    SharedPreferences.Editor sharedPrefsEditor = prefs.edit();
    sharedPrefsEditor.putBoolean("isFirstRunAfterGpsUpdate", false).apply();

  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // The arrays come back empty when the request is interrupted; then nothing is updated, the
    // activity stays open and the stored callback is not run.
    if (permissions.length == 0) {
      return;
    }
    // Only the first entry is compared, which matches the single permission requested; showNext
    // then moves the switcher from its request child to its granted child.
    if (requestCode == Constants.REQUEST_LOCATION_PERMISSION_CODE && permissions[0].equals(REQUIRED_LOCATION_PERMISSION[0])
        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      mPermissionButtonViewSwitcher.showNext();
      PreferenceHelper preferenceHelper = new PreferenceHelper();
      // Writes true under menu_location in the default shared preferences, the same key
      // ScreenSlideTutorialActivity sets directly when runtime permissions are not required.
      preferenceHelper.getDefaultSharedPreferencesEditor(mContext).putBoolean(
          "menu_location", true).apply();
    }
    if(mIsFirstGpsUpdateRun){ //On the first run after the GPS update this page is the whole tutorial, so finish here.
      getActivity().finish();
    }
    // This runs after a denial as well as a grant, so a first-run tutorial moves on whatever the
    // answer.
    if (mIsFirstRun && mNextAction.isPresent()) {
      mNextAction.get().run();
    }
  }
}
