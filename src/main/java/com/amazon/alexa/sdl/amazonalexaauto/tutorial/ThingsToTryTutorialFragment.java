/*
 * Shows the last screen of the tutorial, whose done button closes the hosting activity. For builds
 * where isToyotaOrLexusVariant is true, the button also bumps an onboarding-completed counter the
 * first time only, tracked by an "isFirstRun" flag in private preferences. The tutorial's next
 * action is passed straight through.
 */
package com.amazon.alexa.sdl.amazonalexaauto.tutorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.alexa.sdl.amazonalexaauto.R;
import com.amazon.alexa.sdl.common.build.BuildVariables;
import com.amazon.alexa.sdl.metrics.DcmMetricsHelper;

/**
 * This Fragment instructing customers end of the tutorial.
 */
public class ThingsToTryTutorialFragment extends Fragment implements AlexaAutoTutorialFragment {
  public static final String TAG = ThingsToTryTutorialFragment.class.getSimpleName();

  public static ThingsToTryTutorialFragment newInstance() {
    return new ThingsToTryTutorialFragment();
  }

  @Override
  public String getNextButtonText() {
    return getString(R.string.next_button_text);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragement_things_to_try_tutorial, container, false);
    View doneButton = rootView.findViewById(R.id.done_button);

    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // finish() only asks the activity to close, so the getActivity() calls below still run
        // within this same click.
        getActivity().finish();
        if (BuildVariables.getInstance().isToyotaOrLexusVariant()) {
          SharedPreferences sharedPref = getActivity().getSharedPreferences(
              "com.amazon.alexa.sdl.sample",
              Context.MODE_PRIVATE);
          // A missing key reads as true, so the counter is sent on the first completion;
          // afterwards the flag written below reads false and the counter is skipped.
          if (sharedPref.getBoolean("isFirstRun", true)) {
            // The helper gets the application context rather than the closing activity.
            DcmMetricsHelper dcmMetricsHelper = new DcmMetricsHelper(getActivity().getApplicationContext());
            dcmMetricsHelper.incrementPMETCounterByOne(
                DcmMetricsHelper.CounterName.INITIAL_OOBE_COMPLETED.getMetricName(),
                DcmMetricsHelper.Source.MOBILE_APP.getSourceName()
            );
          }
          // Mark that the initial onboarding has now been completed.
          sharedPref.edit().putBoolean("isFirstRun", false).apply();
        }
      }
    });

    return rootView;
  }

  @Override
  public void onNextAction(Runnable actionToRun) {
    // This screen has no work of its own before moving on, so the caller's action runs at once.
    actionToRun.run();
  }
}
