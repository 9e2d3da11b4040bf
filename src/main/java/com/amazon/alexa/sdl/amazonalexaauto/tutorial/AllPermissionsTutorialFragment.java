/*
 * Tutorial page that asks for microphone and fine-location permissions. A ViewSwitcher shows an
 * enable button until all app permissions are held, then shows its second child. Each granted
 * permission switches on its matching default preference, and every result broadcasts the
 * permission state. The next action given by the pager is kept and run once a result shows all
 * permissions held. Tapping either permission row expands or collapses its details with a bounds
 * animation.
 */
package com.amazon.alexa.sdl.amazonalexaauto.tutorial;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.amazon.alexa.sdl.amazonalexaauto.Constants;
import com.amazon.alexa.sdl.amazonalexaauto.R;
import com.amazon.alexa.sdl.common.LocalBroadcaster;
import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.amazon.alexa.sdl.utils.Utilities;
import com.google.common.base.Optional;

/**
 * The tutorial advances after a permission result shows every app permission is held, or at once
 * when they are already held as the user asks to go on; otherwise going on asks for them.
 */
public class AllPermissionsTutorialFragment extends Fragment
        implements AlexaAutoTutorialFragment {

    /**
     * Both permissions are requested in one system dialog; the answers come back in
     * onRequestPermissionsResult under REQUEST_ALL_PERMISSIONS_CODE.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[] {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Rotation in degrees for the row carets: 0 when the details are collapsed, 180 when they are
     * expanded.
     */
    private static final int DOWN_ANGLE = 0;
    private static final int UP_ANGLE = 180;

    /**
     * Stored by onNextAction and run from onRequestPermissionsResult when the permissions were
     * still missing.
     */
    private Optional<Runnable> mNextAction = Optional.absent();
    /**
     * Set in onAttach; every permission check uses it, so these methods need the fragment to be
     * attached.
     */
    private Context mContext;
    private ViewSwitcher mPermissionButtonViewSwitcher;
    private LocalBroadcaster mLocalBroadcaster;
    private final View.OnClickListener mRequestPermissionsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestPermissionsIfNecessary();
        }
    };

    private void enablePreferencesIfHasPermissions() {
        // Covers permissions that were already granted before this page, which produce no result
        // callback, by turning both features on directly.
        if (Utilities.hasAllAppPermissions(mContext)) {
            //permissions already set, turn on preferences
            PreferenceHelper preferenceHelper = new PreferenceHelper();
            preferenceHelper.getDefaultSharedPreferencesEditor(mContext)
                    .putBoolean("menu_wakeword", true)
                    .putBoolean("menu_location", true)
                    .apply();
        }
    }

    /**
     * Other components listen for "appPermissionsChanged" and read the boolean extra passed by the
     * caller.
     */
    private void localBroadcastPermissionChange(boolean permissionsGranted) {
        Intent intent = new Intent("appPermissionsChanged");
        intent.putExtra("areRequiredPermissionsGranted",
                permissionsGranted);
        this.mLocalBroadcaster.broadcast(intent);
    }

    public static AllPermissionsTutorialFragment newInstance() {
        return new AllPermissionsTutorialFragment();
    }

    private void requestPermissionsIfNecessary() {
        // The check also flips the switcher, so when the permissions are already held only the UI
        // changes and no system dialog opens.
        if (updateButtonIfHasPermissions()) {
            //already have permissions
            return;
        }
        requestPermissions(REQUIRED_PERMISSIONS, Constants.REQUEST_ALL_PERMISSIONS_CODE);
    }

    private void setupPermissionDetailExpansion(View rootView) {
        final LinearLayout permissionList = rootView.findViewById(
                R.id.permission_list);

        final RelativeLayout micPermissionGroup =
                rootView.findViewById(R.id.mic_permission_group);
        final TextView micDetails =
                rootView.findViewById(R.id.mic_permission_details);
        final ImageView micCarat =
                rootView.findViewById(R.id.mic_carat);

        final RelativeLayout locationPermissionGroup =
                rootView.findViewById(R.id.location_permission_group);
        final TextView locationDetails =
                rootView.findViewById(R.id.location_permission_details);

        final ImageView locationCarat =
                rootView.findViewById(R.id.location_carat);

        // Each listener keeps its own flag starting at false, so the two rows toggle independently
        // and assume their details start hidden.
        micPermissionGroup.setOnClickListener(new View.OnClickListener() {
            private boolean detailsVisible = false;

            @Override
            public void onClick(View v) {
                // Must come before the visibility change so that ChangeBounds animates the list
                // resizing.
                TransitionManager.beginDelayedTransition(permissionList, new ChangeBounds());
                detailsVisible = !detailsVisible;
                micDetails.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
                micCarat.setRotation(detailsVisible ? UP_ANGLE : DOWN_ANGLE);
            }
        });

        locationPermissionGroup.setOnClickListener(new View.OnClickListener() {

            private boolean detailsVisible = false;

            @Override
            public void onClick(View v) {
                TransitionManager.beginDelayedTransition(permissionList, new ChangeBounds());
                detailsVisible = !detailsVisible;
                locationDetails.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
                locationCarat.setRotation(detailsVisible ? UP_ANGLE : DOWN_ANGLE);
            }
        });
    }

    /**
     * Returns whether all app permissions are held. When they are, the switcher shows its second
     * view.
     */
    private boolean updateButtonIfHasPermissions() {
        if (Utilities.hasAllAppPermissions(mContext)) {
            // Index 1 is the switcher's second child; nothing in this class switches it back to 0.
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

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_all_permissions_tutorial, container, false);

        // The enable button sits inside the switcher, so it is looked up there.
        mPermissionButtonViewSwitcher =
                rootView.findViewById(R.id.permissions_btn_viewswitcher);
        mPermissionButtonViewSwitcher
                .findViewById(R.id.enable_permissions_btn)
                .setOnClickListener(mRequestPermissionsOnClickListener);

        // Created here rather than in onAttach, so a permission result is handled only after
        // onCreateView has run.
        mLocalBroadcaster = new LocalBroadcaster(mContext);

        // Brings the button and preferences in line with the current grants each time the view is
        // created, for example after returning from settings.
        updateButtonIfHasPermissions();
        enablePreferencesIfHasPermissions();
        setupPermissionDetailExpansion(rootView);

        return rootView;
    }

    @Override
    public void onNextAction(Runnable nextAction) {
        // Stored even when not added, so a later grant result can still advance the tutorial.
        mNextAction = Optional.of(nextAction);
        // The Toyota/Lexus pager hands the callback over before the page is shown; only the
        // user's Next moves on at once, or asks for the permissions still missing.
        if (isAdded()) {
            if (Utilities.hasAllAppPermissions(mContext)) {
                nextAction.run();
            } else {
                requestPermissionsIfNecessary();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The system delivers empty arrays when the request was interrupted, and that is treated
        // as no answer.
        if (permissions.length == 0) {
            return;
        }

        if (requestCode == Constants.REQUEST_ALL_PERMISSIONS_CODE) {
            // Preferences are only switched on, never off. Example: microphone granted and
            // location denied sets menu_wakeword to true and leaves menu_location untouched; the
            // switcher stays on the button and the next action is not run.
            for (int i=0; i<permissions.length; i++) {
                if ((permissions[i].equals(Manifest.permission.RECORD_AUDIO) &&
                        grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
                    PreferenceHelper preferenceHelper = new PreferenceHelper();
                    preferenceHelper.getDefaultSharedPreferencesEditor(mContext)
                            .putBoolean("menu_wakeword", true)
                            .apply();
                } else if ((permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
                        grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
                    PreferenceHelper preferenceHelper = new PreferenceHelper();
                    preferenceHelper.getDefaultSharedPreferencesEditor(mContext)
                            .putBoolean("menu_location", true)
                            .apply();
                }
            }

            localBroadcastPermissionChange(Utilities.hasRequiredAppPermissions(mContext));

            // Advances only when all permissions are held and a callback was handed over.
            if (updateButtonIfHasPermissions() && mNextAction.isPresent()) {
                mNextAction.get().run();
            }
        }
    }
}
