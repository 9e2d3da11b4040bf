/*
 * Runs the onboarding tutorial as pages in a SwipeToggleViewPager. onCreate picks a setup from the
 * first-run intent extra. The first-run layout disables swiping and uses a next button that hands
 * the current page a callback through onNextAction; the page runs it to advance. The other layout
 * allows swiping and has tab dots and a close button. In both setups the adapter is either the
 * default one or, for the variant reported by BuildVariables, a subclass with its own fixed page
 * list. goToPageInPager is the shared step that both the next callbacks and back handling use.
 */
package com.amazon.alexa.sdl.amazonalexaauto.tutorial;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.amazon.alexa.sdl.amazonalexaauto.AlexaAutoBaseActivity;
import com.amazon.alexa.sdl.amazonalexaauto.MainActivity;
import com.amazon.alexa.sdl.amazonalexaauto.R;
import com.amazon.alexa.sdl.amazonalexaauto.Util;
import com.amazon.alexa.sdl.amazonalexaauto.views.SwipeToggleViewPager;
import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.amazon.alexa.sdl.common.build.BuildVariables;
import com.amazon.alexa.sdl.metrics.DcmMetricsHelper;

public class ScreenSlideTutorialActivity extends AlexaAutoBaseActivity {
  private static final String TAG =
      ScreenSlideTutorialActivity.class.getSimpleName();
  /**
   * Passed as the post-GPS-update flag, so the location page built here does not finish the
   * activity when its permission result arrives.
   */
  private static final boolean IS_FIRST_GPS_RUN = false;

  /**
   * Two of these five are the permission pages, which are dropped when runtime permissions are not
   * required, giving 5 - 2 = 3.
   */
  private static final int PAGE_COUNT = 5;

  private static final int PAGE_COUNT_TOYOTA = 4;

  private SwipeToggleViewPager mViewPager;
  private ScreenSlidePagerAdapter mPagerAdapter;
  private boolean mIsFirstRun;
  private Button mNextButton;
  private DcmMetricsHelper mDcmMetricsHelper;

  /**
   * Sets both permission-backed menu preferences to true at once, the same values each permission
   * page writes on a grant, because no permission page is shown in this case.
   */
  private void enablePreferencesThatHavePermissions() {
    PreferenceHelper preferenceHelper = new PreferenceHelper();

    preferenceHelper.getDefaultSharedPreferencesEditor(this)
            .putBoolean("menu_wakeword", true)
            .putBoolean("menu_location", true)
            .apply();
  }


  private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
    private boolean mIsPermissionsShown = true;

    /**
     * Updated by setPrimaryItem and null until the pager first calls it, so the casts in the click
     * and navigation code need the adapter attached and laid out.
     */
    private Fragment mCurrentFragment;

    ScreenSlidePagerAdapter(FragmentManager fm, boolean isPermissionsShown) {
      super(fm);
      this.mIsPermissionsShown = isPermissionsShown;
    }

    @Override
    public int getCount() {
      // 5 pages when the permission pages are included; 3 (the two intro pages and the closing
      // page) when they are not.
      return mIsPermissionsShown ? PAGE_COUNT : PAGE_COUNT - 2;
    }

    public Fragment getCurrentFragment() {
      return mCurrentFragment;
    }

    @Override
    public Fragment getItem(int position) {
      if (mIsPermissionsShown) {
        switch (position) {
          case 0:
            return BluetoothTutorialFragment.newInstance();
          case 1:
            return AndroidAutoTutorialFragment.newInstance();
          case 2:
            return MicPermissionsTutorialFragment.newInstance(mIsFirstRun);
          case 3:
            return GpsPermissionsTutorialFragment.newInstance(mIsFirstRun, IS_FIRST_GPS_RUN);
          // PAGE_COUNT - 1 is 4, so this case and default both yield the closing page, as does any
          // position past the count.
          case PAGE_COUNT - 1://last page
            return AlexaTutorialFragment.newInstance();
          default:
            return AlexaTutorialFragment.newInstance();
        }
      }
      else {
        // Positions 0 to 2 match the count of 3; the mic and location pages are left out.
        switch (position) {
          case 0:
            return BluetoothTutorialFragment.newInstance();
          case 1:
            return AndroidAutoTutorialFragment.newInstance();
          case 2:
            return AlexaTutorialFragment.newInstance();
          default:
            return AlexaTutorialFragment.newInstance();
        }
      }
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
      // The pager hands back the object this adapter produced for the position, which is the
      // Fragment itself.
      Fragment fragment = (Fragment)object;
      // Hints change only when the page changes: the old page loses its menu and user-visible hint
      // before the new one gains them.
      if (fragment != mCurrentFragment) {
        if (mCurrentFragment != null) {
          mCurrentFragment.setMenuVisibility(false);
          mCurrentFragment.setUserVisibleHint(false);
        }
        if (fragment != null) {
          fragment.setMenuVisibility(true);
          fragment.setUserVisibleHint(true);
        }
        mCurrentFragment = fragment;
      }
    }
  }

  private class ToyotaScreenSlidePagerAdapter extends ScreenSlidePagerAdapter {

    ToyotaScreenSlidePagerAdapter(FragmentManager fragmentManager, boolean isPermissionsShown) {
      super(fragmentManager, isPermissionsShown);
    }

    @Override
    public int getCount() {
      // Always 4, whatever isPermissionsShown was, because this page list has no optional pages.
      return PAGE_COUNT_TOYOTA;
    }

    @Override
    public Fragment getItem(int position) {
      switch (position) {
        case 0:
          AllPermissionsTutorialFragment allPermissionsFragment = AllPermissionsTutorialFragment.newInstance();
          // The advance callback is registered as the page is created, before the pager attaches
          // it, and moves one page forward when run.
          allPermissionsFragment.onNextAction(new Runnable() {
            @Override
            public void run() {
              int currentPage = mViewPager.getCurrentItem();
              int nextPage = currentPage + 1;
              goToPageInPager(nextPage);
            }
          });
          return allPermissionsFragment;
        case 1:
          return BluetoothTutorialFragment.newInstance();
        case 2:
          return AlexaTutorialFragment.newInstance();
        default:
          // Position 3, the last of the four, and any higher position give this page.
          return ThingsToTryTutorialFragment.newInstance();
      }
    }
  }

  /**
   * Navigates to specified page for the tutorial for default pages and Toyota
   */
  private void goToPageInPager(int pageNumber) {
    // This is an animated scroll, and ViewPager clamps out-of-range positions, so asking for the
    // page after the last one leaves the pager where it is.
    mViewPager.setCurrentItem(pageNumber, true);
    if (mIsFirstRun) {
      // The label comes from whichever fragment the adapter holds as current after the scroll
      // call; mNextButton exists only in the first-run layout, so the update is limited to first
      // runs.
      String buttonText = ((AlexaAutoTutorialFragment)mPagerAdapter.getCurrentFragment()).getNextButtonText();
      mNextButton.setText(buttonText);
    }
  }

  private void injectNotMapToLwaUpgradeFlag() {
    // Stores false under isMapToLwaSwitch in the same named preferences file the tutorial pages
    // use.
    SharedPreferences prefs = this.getBaseContext().getSharedPreferences("com.amazon.alexa.sdl.sample", Context.MODE_PRIVATE);
    SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
    sharedPreferencesEditor.putBoolean("isMapToLwaSwitch", false).apply();
  }

  private void setupFirstRunViews() {
    setContentView(R.layout.activity_button_tutorial);

    // The first-run setup always counts an initial launch, whereas setupViews chooses between the
    // initial and relaunch counters.
    mDcmMetricsHelper.incrementPMETCounterByOne(
        DcmMetricsHelper.CounterName.INITIAL_OOBE_LAUNCHED.getMetricName(),
        DcmMetricsHelper.Source.MOBILE_APP.getSourceName());

    mViewPager = findViewById(R.id.pager);
    // With swiping off, the next button is the only way forward, so each page can finish its
    // permission request before the pager moves.
    mViewPager.setSwipeEnabled(false);

    boolean runtimePermissionsRequired = Util.isRuntimePermissionsRequired();
    //Without runtime permissions no permission pages are shown, so the preferences are enabled here.
    if(!runtimePermissionsRequired){
      enablePreferencesThatHavePermissions();
    }
    if (BuildVariables.getInstance().isToyotaOrLexusVariant()) {
      mPagerAdapter = new ToyotaScreenSlidePagerAdapter(getSupportFragmentManager(), runtimePermissionsRequired);
    }
    else {
      mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), runtimePermissionsRequired);
    }
    mViewPager.setAdapter(mPagerAdapter);

    mNextButton = findViewById(R.id.next_button);
    // Each click hands the current page a new callback, and the page decides when, or whether, to
    // run it; for example, the mic page at position 2 runs it after its permission result, moving
    // to position 3.
    mNextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((AlexaAutoTutorialFragment)mPagerAdapter.getCurrentFragment()).onNextAction(new Runnable() {
          @Override
          public void run() {
            int currentPage = mViewPager.getCurrentItem();
            int nextPage = currentPage + 1;

            goToPageInPager(nextPage);
          }
        });
      }
    });

    final ImageButton backButton = findViewById(R.id.back_button);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        // Routed through onBackPressed so that back steps one page at a time instead of leaving
        // immediately.
        onBackPressed();
      }
    });
  }

  private void setupViews() {
    setContentView(R.layout.activity_slide_tutorial);

    mViewPager = findViewById(R.id.pager);
    mViewPager.setSwipeEnabled(true);

    SharedPreferences prefs = getSharedPreferences("com.amazon.alexa.sdl.sample", Context.MODE_PRIVATE);

    boolean runtimePermissionsRequired = Util.isRuntimePermissionsRequired();
    if (BuildVariables.getInstance().isToyotaOrLexusVariant()) {
      mPagerAdapter = new ToyotaScreenSlidePagerAdapter(getSupportFragmentManager(), runtimePermissionsRequired);
      // A missing key counts as true, so a fresh install records an initial launch; the
      // default-variant branch below always records a relaunch.
      if (prefs.getBoolean("isFirstRun", true)) {
        mDcmMetricsHelper.incrementPMETCounterByOne(
            DcmMetricsHelper.CounterName.INITIAL_OOBE_LAUNCHED.getMetricName(),
            DcmMetricsHelper.Source.MOBILE_APP.getSourceName());
      }
      else {
        mDcmMetricsHelper.incrementPMETCounterByOne(
            DcmMetricsHelper.CounterName.OOBE_RELAUNCHED.getMetricName(),
            DcmMetricsHelper.Source.MOBILE_APP.getSourceName());
      }
    }
    else {
      mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), runtimePermissionsRequired);
      mDcmMetricsHelper.incrementPMETCounterByOne(
          DcmMetricsHelper.CounterName.OOBE_RELAUNCHED.getMetricName(),
          DcmMetricsHelper.Source.MOBILE_APP.getSourceName());
    }

    mViewPager.setAdapter(mPagerAdapter);

    TabLayout tabLayout = findViewById(R.id.pager_dots);
    // Passing true makes the dots refresh if the adapter's contents change.
    tabLayout.setupWithViewPager(mViewPager, true);

    final ImageButton closeButton = findViewById(R.id.close_button);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        // finish() only schedules the close, so the metric and preference writes below still run.
        finish();

        if (BuildVariables.getInstance().isToyotaOrLexusVariant()) {
          SharedPreferences prefs = getApplicationContext().getSharedPreferences(
              "com.amazon.alexa.sdl.sample", Context.MODE_PRIVATE);
          if (prefs.getBoolean("isFirstRun", true)) {
            //If it is first run, and we close the OOBE, trigger the OOBE completed metric.
            mDcmMetricsHelper.incrementPMETCounterByOne(
                DcmMetricsHelper.CounterName.INITIAL_OOBE_COMPLETED.getMetricName(),
                DcmMetricsHelper.Source.MOBILE_APP.getSourceName());
          }
          SharedPreferences.Editor sharedPrefsEditor = prefs.edit();
          // Clearing isFirstRun stops later closes from counting another initial completion; only
          // the variant branch writes this flag.
          sharedPrefsEditor.putBoolean("isFirstRun", false).apply();
        }
      }
    });
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created before either setup because both count launches through it.
    mDcmMetricsHelper = new DcmMetricsHelper(getApplicationContext());
    final Intent intent = getIntent();
    mIsFirstRun = intent.getBooleanExtra(MainActivity.EXTRA_FIRST_RUN, false);
    if (mIsFirstRun) {

      setupFirstRunViews();

      // Runs after the views are set up, and only on the first-run path.
      injectNotMapToLwaUpgradeFlag();
    } else {
      setupViews();
    }
  }

  @Override
  public void onBackPressed() {
    // On the first page, back leaves through the normal handling; on any other page it moves back
    // one page, for example from 3 to 2, and on first runs relabels the next button.
    if (mViewPager.getCurrentItem() == 0) {
      super.onBackPressed();
    } else {
      goToPageInPager(mViewPager.getCurrentItem() - 1);
    }
  }
}
