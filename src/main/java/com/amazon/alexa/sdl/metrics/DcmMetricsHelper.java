package com.amazon.alexa.sdl.metrics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Collections;
import java.util.Map;

/**
 * Counts the app's usage metrics. Each counter is kept per source, and per pivot value, in a shared preferences file
 * of its own, and is logged as it is counted.
 */
public class DcmMetricsHelper {
    private static final String TAG = DcmMetricsHelper.class.getSimpleName();
    private static final String METRICS_PREFERENCES = "com.amazon.alexa.sdl.metrics";

    /**
     * Names of the counters.
     */
    public enum CounterName {
        ALEXA_LAUNCHED,
        ALEXA_LAUNCH_IGNORED_NO_CONNECTION,
        ALEXA_REQUEST_FAILED,
        COMPANION_APP_INSTALLED,
        CONNECTED,
        CONNECTED_WITHOUT_ALEXA_OR_MSHOP_INSTALLED,
        CONNECTED_WITH_ALEXA_AND_MSHOP_INSTALLED,
        CONNECTED_WITH_ALEXA_INSTALLED,
        CONNECTED_WITH_MSHOP_INSTALLED,
        CONNECTION_FAILED,
        EXITED,
        HU_AFFIRM_DISABLE_WAKEWORD,
        HU_AFFIRM_ENABLE_WAKEWORD,
        HU_CANCEL_DISABLE_WAKEWORD,
        HU_CANCEL_ENABLE_WAKEWORD,
        HU_DISABLE_WAKEWORD,
        HU_ENABLE_WAKEWORD,
        INITIAL_OOBE_COMPLETED,
        INITIAL_OOBE_LAUNCHED,
        LATER_OPTION_CHOSEN_FOR_NEW_VERSION_ALERT,
        LAUNCHED,
        OOBE_RELAUNCHED,
        PROMPT_INSTALL_COMPANION_APP,
        REQUIRED_UPDATE_ALERT_DISPLAYED,
        TBT_NAV_LAUNCHED,
        UPDATE_OPTION_CHOSEN_FOR_NEW_VERSION_ALERT;

        /**
         * @return the counter's name as it is recorded.
         */
        public String getMetricName() {
            return name();
        }
    }

    /**
     * Where a counted event comes from.
     */
    public enum Source {
        MOBILE_APP,
        SDL_APP,
        MIC;

        /**
         * @return the source's name as it is recorded.
         */
        public String getSourceName() {
            return name();
        }
    }

    /**
     * Dimensions a count can be split by.
     */
    public enum Pivot {
        ALEXA_INVOCATION_SOURCE,
        TBT_NAV_PROVIDER,
        VEHICLE_DATA;

        /**
         * @return the pivot's name as it is recorded.
         */
        public String getMetricName() {
            return name();
        }
    }

    private final SharedPreferences mCounters;

    /**
     * @param context any context of the app.
     */
    public DcmMetricsHelper(Context context) {
        mCounters = context.getApplicationContext().getSharedPreferences(METRICS_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Counts one occurrence of a metric from a source.
     *
     * @param metricName the counter's name.
     * @param sourceName the source's name.
     */
    public void incrementPMETCounterByOne(String metricName, String sourceName) {
        incrementPMETCounterByOne(metricName, sourceName, Collections.<String, String>emptyMap());
    }

    /**
     * Counts one occurrence of a metric from a source, split by pivots.
     *
     * @param metricName the counter's name.
     * @param sourceName the source's name.
     * @param pivots pivot names and their values.
     */
    public synchronized void incrementPMETCounterByOne(String metricName, String sourceName,
                                                      Map<String, String> pivots) {
        StringBuilder key = new StringBuilder(metricName).append('/').append(sourceName);
        for (Map.Entry<String, String> pivot : pivots.entrySet()) {
            key.append('/').append(pivot.getKey()).append('=').append(pivot.getValue());
        }
        int count = mCounters.getInt(key.toString(), 0) + 1;
        mCounters.edit().putInt(key.toString(), count).apply();
        Log.i(TAG, "Metric " + key + " counted " + count);
    }

}
