/*
 * Shows a screen asking the user to install the companion app, with a button that opens its store
 * listing, chosen by build variant. Each start checks whether the companion app is still needed,
 * and once it is not, opens MainActivity and closes this screen. The back button is disabled, so
 * leaving depends on that check or on the store. A prompt metric is counted once, and a stored
 * flag keeps it from repeating.
 */
package com.amazon.alexa.sdl.amazonalexaauto;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.amazon.alexa.sdl.amazonalexaauto.utils.CompanionAppUtils;
import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.amazon.alexa.sdl.common.build.BuildVariables;
import com.amazon.alexa.sdl.metrics.DcmMetricsHelper;

public class CompanionAppRequiredActivity extends AlexaAutoBaseActivity {
    /**
     * The stored flag records that this prompt was already shown, and while it is true no counter
     * is incremented. For example, the first creation reads false, writes true and counts one, and
     * later creations read true and skip.
     */
    private void sendCompanionAppPromptMetricIfNecessary() {
        SharedPreferences prefs = new PreferenceHelper().getDefaultSharedPreferences(getApplicationContext());
        boolean companionAppNotPresentOnLastRun = prefs.getBoolean("companionAppNotPresentOnLastRun", false);
        if (!companionAppNotPresentOnLastRun) {
            prefs.edit().putBoolean("companionAppNotPresentOnLastRun", true).apply();
            DcmMetricsHelper.Source metricSource = DcmMetricsHelper.Source.MOBILE_APP;
            DcmMetricsHelper.CounterName metricName = DcmMetricsHelper.CounterName.PROMPT_INSTALL_COMPANION_APP;
            new DcmMetricsHelper(getApplicationContext()).incrementPMETCounterByOne(metricName.getMetricName(), metricSource.getSourceName());
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_companion_app);

        findViewById(R.id.download_companion_app_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                BuildVariables buildVariables = BuildVariables.getInstance();
                // The listing is chosen by variant, and every variant not matched by this check
                // gets the second listing.
                if (buildVariables.isToyotaVariant()) {
                    intent.setData(Uri.parse("market://details?id=com.toyota.oneapp"));
                } else {
                    intent.setData(Uri.parse("market://details?id=com.lexus.oneapp"));
                }
                startActivity(intent);
            }
        });

        sendCompanionAppPromptMetricIfNecessary();

        // For Lexus, text is black for buttons
        BuildVariables buildVariables = BuildVariables.getInstance();
        if (buildVariables.isLexusVariant()) {
            Button button = findViewById(R.id.download_companion_app_button);
            button.setTextColor(Color.BLACK);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so coming back from the store after installing moves on to
        // MainActivity and finishes this screen.
        if (! CompanionAppUtils.isCompanionAppNeeded(this)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    /**
     * Left empty so that a back press does not close the prompt.
     */
    @Override
    public void onBackPressed() {
    }
}
