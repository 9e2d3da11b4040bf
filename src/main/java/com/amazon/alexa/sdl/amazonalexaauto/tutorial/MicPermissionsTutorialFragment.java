/*
 * Tutorial page that asks for the record-audio runtime permission through a two-state button.
 * newInstance stores the first-run flag in the arguments for onCreateView to read. On a first run
 * the button is hidden, so the host's next button drives requests through onNextAction. Otherwise
 * the button is wired to request the permission and shows the granted state if it is already held.
 * onRequestPermissionsResult flips the button and turns on the wake-word menu preference when the
 * permission is granted. On a first run it also runs the callback kept from onNextAction.
 */
package com.amazon.alexa.sdl.amazonalexaauto.tutorial;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.amazon.alexa.sdl.amazonalexaauto.Constants;
import com.amazon.alexa.sdl.amazonalexaauto.R;
import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.google.common.base.Optional;

public class MicPermissionsTutorialFragment extends Fragment implements AlexaAutoTutorialFragment {
  private static final String TAG =
      MicPermissionsTutorialFragment.class.getSimpleName();
  private static final String ARG_IS_FIRST_RUN =
      TAG + ".ARG_IS_FIRST_RUN";

  private static final String[] REQUIRED_MIC_PERMISSION = new String[]{
          Manifest.permission.RECORD_AUDIO
  };

  private ViewSwitcher mPermissionButtonViewSwitcher;
  private boolean mIsFirstRun;
  /**
   * Set only by onNextAction; when the page is used just through its own button this stays absent,
   * so results never advance the host.
   */
  private Optional<Runnable> mNextAction = Optional.absent();
  private Context mContext;

  private final View.OnClickListener mRequestPermissionsOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      requestPermissionsIfNecessary();
    }
  };

  private boolean hasRequiredPermissions() {
    for (String permission : REQUIRED_MIC_PERMISSION) {
      if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  public static MicPermissionsTutorialFragment newInstance(boolean isFirstRun) {
    MicPermissionsTutorialFragment fragment = new MicPermissionsTutorialFragment();
    Bundle args = new Bundle();
    args.putBoolean(ARG_IS_FIRST_RUN, isFirstRun);
    fragment.setArguments(args);
    return fragment;
  }

  private void requestPermissionsIfNecessary() {
    // On a first run the request goes out even when permission is already granted, so a result
    // always returns to run the stored callback; otherwise a held permission only updates the
    // button.
    if (mIsFirstRun || !updateButtonIfHasPermissions()) {

      requestPermissions(REQUIRED_MIC_PERMISSION, Constants.REQUEST_MIC_PERMISSION_CODE);

    }
  }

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
    final View rootView = inflater.inflate(R.layout.fragment_mic_permissions_tutorial, container, false);
    mPermissionButtonViewSwitcher = rootView.findViewById(R.id.permissions_btn_viewswitcher);

    // Comes from the arguments set by newInstance and is false if the argument is missing.
    mIsFirstRun = getArguments().getBoolean(ARG_IS_FIRST_RUN, false);
    if (mIsFirstRun) {
      mPermissionButtonViewSwitcher.setVisibility(View.GONE);
    } else {
      mPermissionButtonViewSwitcher.findViewById(R.id.enable_permissions_btn).setOnClickListener(mRequestPermissionsOnClickListener);
      updateButtonIfHasPermissions();
    }

    return rootView;
  }

  @Override
  public void onNextAction(Runnable onComplete) {
    this.mNextAction = Optional.of(onComplete);
    requestPermissionsIfNecessary();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // Empty arrays mean the request was interrupted: the switcher and preference are left alone
    // and the host is not advanced.
    if (permissions.length == 0) {
      return;
    }
    // Only the first entry is checked, matching the one permission requested; showNext moves the
    // switcher from its request child to its granted child.
    if (requestCode == Constants.REQUEST_MIC_PERMISSION_CODE && permissions[0].equals(REQUIRED_MIC_PERMISSION[0])
        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      mPermissionButtonViewSwitcher.showNext();
      PreferenceHelper preferenceHelper = new PreferenceHelper();
      preferenceHelper.getDefaultSharedPreferencesEditor(mContext).putBoolean(
              "menu_wakeword", true).apply();
    }
    // This runs after a denial as well as a grant, so the first-run tutorial moves on regardless
    // of the answer.
    if (mIsFirstRun && mNextAction.isPresent()) {
      mNextAction.get().run();
    }
  }
}
