/*
 * Asks the user to turn on high-accuracy location through the Google Play services settings API,
 * and reports whether the device has a GPS provider. enableLocation builds and connects a
 * GoogleApiClient, then asks the settings API whether a high-accuracy request is already
 * satisfied. When the answer needs user resolution, it starts the system dialog against the held
 * activity, which receives the outcome under REQUEST_LOCATION_SETTINGS. hasGPSDevice is separate
 * from that flow and only queries the LocationManager.
 */
package com.amazon.alexa.sdl.amazonalexaauto;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.common.base.Preconditions;

import java.util.List;

public class LocationToggleController {
    private static final String TAG = LocationToggleController.class.getSimpleName();

    private final Activity mActivity;

    /**
     * Null until enableLocation first runs; the callbacks read this field, so they act on
     * whichever client it currently holds.
     */
    private GoogleApiClient mGoogleApiClient;

    public LocationToggleController(Activity activity) {
        mActivity = Preconditions.checkNotNull(activity);
    }

    /**
     * Each call builds a new client and replaces the previous one, which is disconnected.
     */
    public void enableLocation() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {

                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        // A suspended connection is reconnected right away.
                        mGoogleApiClient.connect();
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        // Connection failures are ignored
                    }
                }).build();

        if (!mGoogleApiClient.isConnected()) {

            mGoogleApiClient.connect();
        }
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);

        // The settings check is issued right after connect() is requested, and the result callback
        // runs once the pending result completes.
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();

                // Location settings need a resolution by the user
                if (LocationSettingsStatusCodes.RESOLUTION_REQUIRED == status.getStatusCode()) {
                    try {
                        // Constants.REQUEST_LOCATION_SETTINGS (4) is the request code the
                        // activity's onActivityResult sees for the user's choice; every other
                        // status code, including success, takes no action here.
                        status.startResolutionForResult(mActivity, Constants.REQUEST_LOCATION_SETTINGS);
                    } catch (IntentSender.SendIntentException e) {
                        // The resolution could not be started; nothing else to do
                    }
                }
            }
        });

        synchronized (this) {
            notify();
        }
    }

    public boolean hasGPSDevice() {
        final LocationManager mgr = (LocationManager)mActivity.getSystemService(Context.LOCATION_SERVICE);
        final List<String> providers = mgr.getAllProviders();
        // A null provider list counts as no GPS; otherwise the result is whether the GPS provider
        // name appears in the full list, enabled or not.
        if (providers == null) {
            return false;
        }
        return providers.contains(LocationManager.GPS_PROVIDER);
    }
}
