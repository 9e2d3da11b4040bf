/*
 * Sign-in page of the tutorial: its Next action checks connectivity, marks the first run as done,
 * starts login through the shared login handler, records the onboarding-completed metric, runs the
 * caller's callback and finishes the hosting activity.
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
import com.amazon.alexa.sdl.amazonalexaauto.Util;
import com.amazon.alexa.sdl.amazonalexaauto.authorization.AmazonLoginHandler;
import com.amazon.alexa.sdl.metrics.DcmMetricsHelper;

public class AlexaTutorialFragment extends Fragment implements AlexaAutoTutorialFragment {

    private static final String TAG = AlexaTutorialFragment.class.getSimpleName();

    private AmazonLoginHandler mLoginHandler;

    public static AlexaTutorialFragment newInstance() {
        return new AlexaTutorialFragment();
    }

    @Override
    public String getNextButtonText() {
        return getString(R.string.signin_text);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched once here, so onNextAction relies on onCreate having run.
        mLoginHandler = AmazonLoginHandler.getInstance().get();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alexa_tutorial, container, false);
    }

    @Override
    public void onNextAction(final Runnable onComplete) {
        // With no connection the method returns at once, so nothing is saved, login does not start
        // and onComplete is not called.
        if (Util.showNoInternetDialogIfNecessary(getContext())) {
            // No Internet -> warn user and don't proceed
            return;
        }

        SharedPreferences prefs = getContext().getSharedPreferences(
                "com.amazon.alexa.sdl.sample", Context.MODE_PRIVATE);
        // The first-run flag is cleared as soon as login starts, whether or not login later
        // succeeds.
        prefs.edit().putBoolean("isFirstRun", false).apply();
        mLoginHandler.login();

        new DcmMetricsHelper(getActivity().getApplicationContext())
                .incrementPMETCounterByOne(
                        DcmMetricsHelper.CounterName.INITIAL_OOBE_COMPLETED
                                .getMetricName(),
                        DcmMetricsHelper.Source.MOBILE_APP.getSourceName());

        // The callback runs before the activity finishes, while getActivity is still usable.
        onComplete.run();

        getActivity().finish();
    }
}
