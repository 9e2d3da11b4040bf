/*
 * Runs the main connect screen, which switches between a disconnected and a connected look as the
 * connection state changes. onCreate binds the views and buttons, runs the version prompts and
 * subscribes mSdlConnectionListener to the ConnectionController's observable. Each notification,
 * and each time the window regains focus, stores the state in mIsDeviceConnected and calls
 * swapViews, which flips two ViewSwitchers on the UI thread. While disconnected, a looping
 * AnimatorSet reveals the two arrow paths in turn and then hides them; losing focus or connecting
 * pauses it and stops the loop. Builds passing the BuildVariables variant check also get a voice
 * chrome, a permission alert checked on each resume and a make-specific logo.
 */
package com.amazon.alexa.sdl.amazonalexaauto;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.amazon.alexa.sdl.NavChooserActivity;
import com.amazon.alexa.sdl.RegistrationDataCache;
import com.amazon.alexa.sdl.VersionManagementUtils;
import com.amazon.alexa.sdl.amazonalexaauto.tutorial.ScreenSlideTutorialActivity;
import com.amazon.alexa.sdl.amazonalexaauto.views.FeedbackWebViewFragment;
import com.amazon.alexa.sdl.amazonalexaauto.voicechrome.AlexaVoiceChrome;
import com.amazon.alexa.sdl.common.Observable;
import com.amazon.alexa.sdl.common.build.BuildVariables;
import com.amazon.alexa.sdl.connection.ConnectionController;
import com.amazon.alexa.sdl.lockscreen.LockScreenStatusController;
import com.amazon.alexa.sdl.lockscreen.SdlLockScreenStatusController;
import com.amazon.alexa.sdl.metrics.DcmMetricsHelper;
import com.amazon.alexa.sdl.utils.Utilities;
import com.google.common.base.Optional;

public class ConnectActivity extends AlexaAutoBaseActivity {

    private static final String TAG = ConnectActivity.class.getSimpleName();
    /**
     * Length of each of the three sequential animation steps, so one full arrow cycle lasts 3 ×
     * 500 = 1500 ms.
     */
    private static final int ANIMATION_STEP_DELAY_MILLIS = 500;
    private ViewSwitcher mMemoSwitcher;
    private ViewSwitcher mArrowSwitcher;
    private boolean mIsDeviceConnected;
    private ConnectionController mConnectionController;
    private ImageView mLockscreenLogoImageView;
    private ImageView mSettingsMenuImageView;
    private View mArrowContainer;
    private ImageView mArrowPath1;
    private ImageView mArrowPath2;
    private LinearLayout mBottomContainer;
    private AlertDialog mRequirePermissionsAlert;
    /**
     * Present only on variant builds, where setupAlexaVoiceChrome sets it; every use checks
     * isPresent first.
     */
    private Optional<AlexaVoiceChrome> mAlexaVoiceChrome = Optional.absent();
    /**
     * Absent until the window first gains focus; after that it holds the most recently created
     * cycle, which is replaced each time the loop restarts.
     */
    private Optional<AnimatorSet> mAnimatorSet = Optional.absent();
    /**
     * Read by the end listener to decide whether to chain another cycle; pauseAnimation clears it
     * and the disconnected branch of swapViews sets it again.
     */
    private boolean mShouldReplayAnimation = true;

    @Override
    public void onBackPressed() {
        // An entry exists after the feedback fragment is shown, so back first returns from that
        // fragment to this screen.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            // Back press should move task to back instead of finishing activity
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        Context context = getApplicationContext();

        // Version prompts run unless the current version string equals one of the two literals
        // here; a required update takes precedence, so at most one of the two prompts is shown.
        if (!com.amazon.alexa.sdl.common.Constants.CURRENT_VERSION.equals("1.0.0.0") && !com.amazon.alexa.sdl.common.Constants.CURRENT_VERSION.equals("1.0.0.0-qa")) {
            DcmMetricsHelper dcm = new DcmMetricsHelper(this.getApplicationContext());
            VersionManagementController versionManagementController = new VersionManagementController(PreferenceManager.getDefaultSharedPreferences(context), dcm);
            if ( VersionManagementUtils.isAppUpdateRequired(com.amazon.alexa.sdl.common.Constants.CURRENT_VERSION,PreferenceManager.getDefaultSharedPreferences(getApplicationContext())) ) {
                versionManagementController.displayRequiredUpdate(context);
            } else if (versionManagementController.isNewVersionAlertNeeded(com.amazon.alexa.sdl.common.Constants.CURRENT_VERSION)) {
                versionManagementController.displayNewVersionAlert(ConnectActivity.this);
            }
        }

        // The tutorial is launched on top of this screen only on variant builds whose preferences
        // still report a first run.
        if (getIsFirstRun() && BuildVariables.getInstance().isToyotaOrLexusVariant()) {
            startActivity(new Intent(this, ScreenSlideTutorialActivity.class));
        }

        setupLogMarkerClickers();
        setupAlexaVoiceChrome();

        mMemoSwitcher = findViewById(R.id.memo_switcher);
        mArrowSwitcher = findViewById(R.id.arrow_switcher);
        mLockscreenLogoImageView = findViewById(R.id.lockscreen_logo);
        mSettingsMenuImageView = findViewById(R.id.menu);
        mArrowContainer = findViewById(R.id.connect_arrow);
        mArrowPath1 = findViewById(R.id.arrow_path_1);
        mArrowPath2 = findViewById(R.id.arrow_path_2);
        mBottomContainer = findViewById(R.id.connect_bottom_container);
        ImageView helpIcon = findViewById(R.id.help_icon);
        helpIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent startIntent = new Intent(ConnectActivity.this, ScreenSlideTutorialActivity.class);
                ConnectActivity.this.startActivity(startIntent);
            }
        });

        mSettingsMenuImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent startIntent = new Intent(ConnectActivity.this, SettingsActivity.class);
                ConnectActivity.this.startActivity(startIntent);
            }
        });

        // Non-variant builds only: release flavors listed in Constants.RELEASE_BUILDS hide the
        // feedback button with INVISIBLE, which keeps its layout space, and other flavors get a
        // click handler that opens the feedback page.
        if(!BuildVariables.getInstance().isToyotaOrLexusVariant()) {
            Button feedbackButton = findViewById(R.id.submit_feedback_button);
            if(!Constants.RELEASE_BUILDS.contains(BuildVariables.getInstance().getFlavor())) {
                feedbackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stops here when the helper reports that it showed a no-internet dialog.
                        if (Util.showNoInternetDialogIfNecessary(ConnectActivity.this)) {
                            return;
                        }
                        // Replacing the root content and adding the transaction to the back stack
                        // lets onBackPressed pop back to this screen.
                        getFragmentManager().beginTransaction().replace(android.R.id.content, FeedbackWebViewFragment.newInstance(Constants.CS_FEEDBACK_URL))
                                .addToBackStack(null)
                                .commit();
                    }
                });
            } else {
                feedbackButton.setVisibility(View.INVISIBLE);
            }
        }

        // Pins the arrow container to its first measured height so that hiding both arrow paths
        // does not collapse it; e.g. params height WRAP_CONTENT (-2) against a measured 240 px
        // becomes 240. The listener removes itself only in the branch that changes the height, and
        // the arrow paths start hidden from that point.
        mArrowContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(mArrowContainer.getHeight() > 0) {
                    ViewGroup.LayoutParams layoutParams = mArrowContainer.getLayoutParams();
                    if(layoutParams.height != mArrowContainer.getHeight()) {
                        layoutParams.height = mArrowContainer.getHeight();
                        mArrowContainer.setLayoutParams(layoutParams);
                        mArrowContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        mArrowPath1.setVisibility(View.GONE);
                        mArrowPath2.setVisibility(View.GONE);
                    }
                }
            }
        });

        // create the required permissions alert
        mRequirePermissionsAlert = new RequirePermissionsDialog(this);

        // Subscribing after all views are bound matters because the listener calls swapViews,
        // which reads the switchers and containers.
        mConnectionController = ((AlexaSdlAutoApplication) getApplication()).getConnectionController();
        mConnectionController.getSdlConnectionObservable().subscribePast(TAG, mSdlConnectionListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so coming back from system settings with the permission granted
        // dismisses an alert that was left open.
        if (shouldShowRequiresPermissionsAlert()) {
            mRequirePermissionsAlert.show();
        } else {
            mRequirePermissionsAlert.dismiss();
        }

        checkForLockScreenStatus();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Lifecycle events are forwarded to the voice chrome only when onCreate created it.
        if (mAlexaVoiceChrome.isPresent()) {
            AlexaVoiceChrome alexaVoiceChrome = mAlexaVoiceChrome.get();
            alexaVoiceChrome.parentActivityStarted();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAlexaVoiceChrome.isPresent()) {
            AlexaVoiceChrome alexaVoiceChrome = mAlexaVoiceChrome.get();
            alexaVoiceChrome.parentActivityStopped();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus pauses the loop and stops replay; nothing else changes.
        if (!hasFocus) {
            pauseAnimation();
            return;
        }

        // The set is built once on first focus but not started here; swapViews starts it when
        // disconnected. Its end listener chains a fresh set and stores it, so mAnimatorSet follows
        // the latest cycle.
        if (!mAnimatorSet.isPresent()) {
            final AnimatorSet animatorSet = createAnimationSet();
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Replay is skipped once pauseAnimation has cleared the flag, which ends the
                    // loop.
                    if (mShouldReplayAnimation) {
                        AnimatorSet set = createAnimationSet();
                        set.addListener(this);
                        set.start();
                        mAnimatorSet = Optional.of(set);
                    }
                }
            });
            mAnimatorSet = Optional.of(animatorSet);
        }

        // Re-read the connection state whenever the window regains focus
        mIsDeviceConnected = mConnectionController.getSdlConnectionObservable().getLastDataFired();

        swapViews();
    }

    private void setupLogMarkerClickers() {
        ImageView avsConnectLogo = findViewById(R.id.avs_connect_logo);
        avsConnectLogo.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });

        ImageView lockscreenLogo = findViewById(R.id.lockscreen_logo);
        lockscreenLogo.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    /**
     * Only a REQUIRED status is pushed again on resume; other statuses are left as they are.
     */
    private void checkForLockScreenStatus() {
        SdlLockScreenStatusController lockScreenStatusController = SdlLockScreenStatusController.getInstance();

        LockScreenStatusController.LockScreenStatus currentLockScreenStatus = lockScreenStatusController.getCurrentLockScreenStatus();
        if(currentLockScreenStatus == LockScreenStatusController.LockScreenStatus.REQUIRED) {
            //If we are already locked out, then notify again...
            lockScreenStatusController.forceUpdateLockScreenStatus(currentLockScreenStatus);
        }
    }

    /**
     * Non-variant builds never show the alert; on variant builds a single missing entry of
     * Constants.REQUIRED_PERMISSIONS is enough to return true.
     */
    private boolean shouldShowRequiresPermissionsAlert() {
        if (!BuildVariables.getInstance().isToyotaOrLexusVariant()) {
            return false;
        }
        for (String permission : Constants.REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Other builds leave mAlexaVoiceChrome absent, which turns every later voice-chrome call in
     * this class into a no-op.
     */
    private void setupAlexaVoiceChrome() {
        if (!BuildVariables.getInstance().isToyotaOrLexusVariant()) {
            return;
        }

        mAlexaVoiceChrome = Optional.of(new AlexaVoiceChrome(this, R.id.alexa_voice_chrome_fragment));
    }

    /**
     * A missing key counts as a first run, so this returns true whenever the flag has not been
     * stored.
     */
    private boolean getIsFirstRun() {
        SharedPreferences preferences = getSharedPreferences(Constants.ALEXA_SDL_SAMPLE_PREFERENCES,
                MODE_PRIVATE);
        return preferences.getBoolean(Constants.IS_FIRST_RUN, true);
    }

    /**
     * Stores the reported state and leaves the view change to swapViews; because swapViews posts
     * its work to the UI thread, this listener does not depend on which thread fires it.
     */
    private Observable.OnObserved<Boolean> mSdlConnectionListener = new Observable.OnObserved<Boolean>() {

        @Override
        public void notifyOf(Boolean connected) {
            mIsDeviceConnected = connected;
            swapViews();
        }
    };

    /**
     * The make string comes from cached registration data and the build variant name; two
     * recognised makes get their own logo, and any other value falls back to icon_auto, the same
     * image the disconnected branch of swapViews restores.
     */
    private void setLockscreenLogo() {
        String vehicleMake = Utilities.getVehicleMake(RegistrationDataCache.getInstance().getRegistrationData(), BuildVariables.getInstance().getBuildVariantName());

        switch (vehicleMake) {
            case "Toyota":
                mLockscreenLogoImageView.setImageResource(R.drawable.toyota_logo);
                break;
            case "Lexus":
                mLockscreenLogoImageView.setImageResource(R.drawable.lexus_logo);
                break;
            default:
                mLockscreenLogoImageView.setImageResource(R.drawable.icon_auto);
        }
    }

    /**
     * Each switcher is flipped with showNext, and both are always flipped together. The guards
     * make repeated calls with the same state a no-op for the views. The cached nav intent is
     * started only when the views switch to connected.
     */
    private void swapViews() {
        // mIsDeviceConnected is read when the runnable runs, not when swapViews is called, so two
        // quick calls both apply the latest state.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // On variant builds the bottom container is hidden while connected and shown again
                // only on the transition back to disconnected.
                if(mIsDeviceConnected) {
                    if (BuildVariables.getInstance().isToyotaOrLexusVariant()) {
                        mBottomContainer.setVisibility(View.INVISIBLE);
                    }

                    // Connected: the arrow loop is paused and its replay stopped before the views
                    // flip.
                    pauseAnimation();
                    if((mMemoSwitcher.getCurrentView().getId() != R.id.connected_memo) &&
                            (mArrowSwitcher.getCurrentView().getId() != R.id.arrow_path_connect)) {
                        mMemoSwitcher.showNext();
                        mArrowSwitcher.showNext();
                        setLockscreenLogo();

                        // The cached navigation intent, if any, is started only on the transition
                        // to connected, so repeated connected notifications don't launch it again.
                        if (NavChooserActivity.getCachedNavIntent().isPresent()) {
                            startActivity(NavChooserActivity.getCachedNavIntent().get());
                        }
                    }
                    // The mute bar is set up on every connected notification, not only on the
                    // transition.
                    if (mAlexaVoiceChrome.isPresent()) {
                        mAlexaVoiceChrome.get().setupMuteBar();
                    }
                } else {
                    if((mMemoSwitcher.getCurrentView().getId() == R.id.connected_memo) &&
                            (mArrowSwitcher.getCurrentView().getId() == R.id.arrow_path_connect)) {
                        mMemoSwitcher.showNext();
                        mArrowSwitcher.showNext();
                        mLockscreenLogoImageView.setImageResource(R.drawable.icon_auto);
                        if (BuildVariables.getInstance().isToyotaOrLexusVariant()) {
                            mBottomContainer.setVisibility(View.VISIBLE);
                        }
                    }

                    // update animation
                    if (mAnimatorSet.isPresent()) {
                        // Turning replay back on before start lets the end listener keep chaining
                        // cycles while disconnected; if the window has never had focus, the set is
                        // absent and no animation runs.
                        mShouldReplayAnimation = true;
                        mAnimatorSet.get().start();
                    }
                    // Every disconnected notification also hides the attention state bar.
                    if (mAlexaVoiceChrome.isPresent()) {
                        mAlexaVoiceChrome.get().hideAlexaAttentionStateBar();
                    }
                }
            }
        });
    }

    /**
     * One cycle: arrow path 1 turns visible at 0 ms, path 2 at about 500 ms, both are hidden at
     * about 1000 ms, and the cycle ends at 1500 ms.
     */
    private AnimatorSet createAnimationSet() {
        ValueAnimator arrowAnimator1 = createVisibilityAnimator(mArrowPath1);
        ValueAnimator arrowAnimator2 = createVisibilityAnimator(mArrowPath2);
        ValueAnimator goneAnimator = createGoneAnimator();

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(arrowAnimator1, arrowAnimator2, goneAnimator);
        return animatorSet;
    }

    /**
     * The evaluator's value is never used; the animator acts as a 500 ms timer whose update
     * callback sets the target VISIBLE on each frame of its step.
     */
    private ValueAnimator createVisibilityAnimator(final View targetView) {
        ValueAnimator animator = ValueAnimator.ofObject(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                return View.VISIBLE;
            }
        }, 0, 1);
        animator.setDuration(ANIMATION_STEP_DELAY_MILLIS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                targetView.setVisibility(View.VISIBLE);
            }
        });
        return animator;
    }

    /**
     * Same timer pattern as createVisibilityAnimator, except that each frame hides both arrow
     * paths.
     */
    private ValueAnimator createGoneAnimator() {
        ValueAnimator animator = ValueAnimator.ofObject(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                return View.GONE;
            }
        }, 0, 1);
        animator.setDuration(ANIMATION_STEP_DELAY_MILLIS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mArrowPath1.setVisibility(View.GONE);
                mArrowPath2.setVisibility(View.GONE);
            }
        });
        return animator;
    }

    /**
     * Does nothing while the set is absent, so the replay flag changes only once an animation
     * exists.
     */
    private void pauseAnimation() {
        if (mAnimatorSet.isPresent()) {
            mAnimatorSet.get().pause();
            mShouldReplayAnimation = false;
        }
    }
}
