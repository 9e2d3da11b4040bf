package com.amazon.alexa.sdl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.amazon.alexa.sdl.data.AndroidAppInfo;
import com.amazon.alexa.sdl.navigation.LocationData;
import com.amazon.alexa.sdl.utils.Utilities;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.lexus.lexusalexa.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lets the user pick the map app to navigate with. It lists the installed apps that handle a
 * {@code geo:} address, stores the choice as the default map app and starts navigation to the
 * destination it was given. The navigation intent it starts is kept for
 * {@link #getCachedNavIntent()}.
 */
public class NavChooserActivity extends Activity {

    private static final String TAG = NavChooserActivity.class.getSimpleName();
    private static final String LOCATION_DATA_EXTRA = "com.amazon.alexa.sdl.NAV_CHOOSER_LOCATION_DATA";
    private static final String DEFAULT_MAP_PREFERENCE = "com.amazon.alexa.sdl.DEFAULT_MAP_PREFERENCE";
    private static final String DEFAULT_MAP_PACKAGE = "com.amazon.alexa.sdl.DEFAULT_MAP_PACKAGE";

    private static volatile Optional<Intent> sCachedNavIntent = Optional.absent();

    private LocationData mLocationData;
    private List<AndroidAppInfo> mMapApps;

    /**
     * Opens the chooser for a destination. It may be called from any context, including a
     * service, so the activity is started in a new task.
     *
     * @param context the context to start from.
     * @param locationData the destination to navigate to once a map app is chosen.
     */
    public static void startActivity(Context context, LocationData locationData) {
        Intent intent = new Intent(context, NavChooserActivity.class);
        intent.putExtra(LOCATION_DATA_EXTRA, locationData);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The navigation intent last started from the chooser. Reading it does not clear it.
     *
     * @return the intent, or absent when no map app was chosen yet in this process.
     */
    public static Optional<Intent> getCachedNavIntent() {
        return sCachedNavIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_chooser);
        mLocationData = (LocationData) getIntent().getSerializableExtra(LOCATION_DATA_EXTRA);
        mMapApps = findMapApps();

        List<String> labels = new ArrayList<>();
        for (AndroidAppInfo appInfo : mMapApps) {
            labels.add(appInfo.getApplicationLabel());
        }
        ListView listView = findViewById(R.id.nav_app_list);
        listView.setEmptyView(findViewById(R.id.nav_app_list_empty));
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMapAppChosen(mMapApps.get(position));
            }
        });
    }

    /**
     * Installed apps that can show a {@code geo:} address for the destination, one entry per
     * package, in the order the package manager gives them.
     */
    private List<AndroidAppInfo> findMapApps() {
        String uri = String.format(Locale.US, Utilities.DEFAULT_URI,
                mLocationData.latitudeInDegrees(), mLocationData.longitudeInDegrees());
        Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        PackageManager packageManager = getPackageManager();
        Map<String, AndroidAppInfo> appsByPackage = new LinkedHashMap<>();
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(geoIntent, 0)) {
            String packageName = resolveInfo.activityInfo.packageName;
            if (!appsByPackage.containsKey(packageName)) {
                String label = packageManager
                        .getApplicationLabel(resolveInfo.activityInfo.applicationInfo).toString();
                appsByPackage.put(packageName, new AndroidAppInfo(label, packageName));
            }
        }
        return ImmutableList.copyOf(appsByPackage.values());
    }

    private void onMapAppChosen(AndroidAppInfo appInfo) {
        new PreferenceHelper().getDefaultSharedPreferencesEditor(this)
                .putString(DEFAULT_MAP_PREFERENCE, appInfo.getApplicationLabel())
                .putString(DEFAULT_MAP_PACKAGE, appInfo.getPackageName())
                .apply();
        Intent navigationIntent = Utilities.createNavigationIntentForApp(
                mLocationData, appInfo.getApplicationLabel(), appInfo.getPackageName(), this);
        sCachedNavIntent = Optional.of(navigationIntent);
        startActivity(navigationIntent);
        finish();
    }
}
