/*
 * Keeps a GPS data cache filled by polling the vehicle for as long as the gps parameter of
 * GetVehicleData is permitted. When that permission appears, a delayed task is posted on the
 * handler; each run asks the request client for the current GPS, writes the result to the cache
 * (or clears the cache on failure), and then posts the next run. mPendingPollingTask holds the
 * single task that counts as current, and callbacks compare themselves with it by identity, so
 * restarting or cancelling makes older tasks inert. When the permission is withdrawn, the pending
 * task is removed and the cache is emptied.
 */
package com.amazon.alexa.sdl.permissions;

import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.amazon.alexa.sdl.SdlGpsDataCache;
import com.amazon.alexa.sdl.SdlRequestClient;
import com.amazon.alexa.sdl.data.SdlGpsData;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Set;

public class PollBasedLocationPermissionObserver implements SdlPermissionObserver {
    @VisibleForTesting
    static final long GPS_DATA_POLLING_INTERVAL_IN_MS = 1000;

    @VisibleForTesting
    static final String GPS_RPC_PARAMS = "gps";

    @VisibleForTesting
    final static String GET_VEHICLE_DATA_RPC_NAME = "GetVehicleData";

    /**
     * Declares interest in the gps parameter only, so the controller passes this observer just the
     * changed parameters that intersect {gps}.
     */
    @VisibleForTesting
    final static RpcDetail GET_VEHICLE_GPS_RPC_DETAIL =
                                            new RpcDetail(GET_VEHICLE_DATA_RPC_NAME, ImmutableSet.of(GPS_RPC_PARAMS));

    private final static Set<RpcDetail> INTERESTED_RPC_DETAILS = ImmutableSet.of(GET_VEHICLE_GPS_RPC_DETAIL);

    private final SdlRequestClient mRequestClient;
    private final SdlGpsDataCache mGpsDataCache;
    private final Handler mHandler;
    /**
     * Absent while not polling; otherwise it is the task that is either posted or waiting for its
     * response, and it acts as the token that callbacks check before touching the cache.
     */
    private Optional<Runnable> mPendingPollingTask;

    public PollBasedLocationPermissionObserver(SdlRequestClient requestClient, SdlGpsDataCache gpsDataCache,
                                               Handler handler) {
        mRequestClient = Preconditions.checkNotNull(requestClient);
        mGpsDataCache = Preconditions.checkNotNull(gpsDataCache);
        mHandler = Preconditions.checkNotNull(handler);
        mPendingPollingTask = Optional.absent();
    }

    /**
     * The field is cleared first, so even when the task has already run and removeCallbacks has
     * nothing to remove, the in-flight response fails the identity check and is ignored.
     */
    private void cancelTimer() {
        if (mPendingPollingTask.isPresent()) {
            Runnable task = mPendingPollingTask.get();
            mPendingPollingTask = Optional.absent();
            mHandler.removeCallbacks(task);
        }
    }

    /**
     * A null or empty parameter set never matches, so name-only notifications for GetVehicleData
     * are ignored.
     */
    private boolean isInterested(String rpc, Set<String> params) {
        return GET_VEHICLE_DATA_RPC_NAME.equals(rpc) && params != null && params.contains(GPS_RPC_PARAMS);
    }

    /**
     * Cancelling first keeps at most one tracked task; a second call replaces the older task, and
     * any response that task is still waiting for is dropped.
     */
    private void startTimer() {
        cancelTimer();
        Runnable pollingTask = createPollingTask();
        mPendingPollingTask = Optional.of(pollingTask);
        mHandler.postDelayed(pollingTask, GPS_DATA_POLLING_INTERVAL_IN_MS);
    }

    @VisibleForTesting
    Runnable createPollingTask() {
        // Each run sends one request, and the next poll is scheduled only from its callback. Polls
        // are therefore spaced one interval after each response and never overlap. A response
        // that comes after polling stopped or restarted is dropped.
        return new Runnable() {
            @Override
            public void run() {
                final Runnable pollingTask = this;
                ListenableFuture<SdlGpsData> future = mRequestClient.getCurrentGps();
                Futures.addCallback(future, new FutureCallback<SdlGpsData>() {
                    @Override
                    public void onFailure(Throwable t) {
                        if (mPendingPollingTask.orNull() != pollingTask) {
                            return;
                        }
                        // A failed request empties the cache rather than leaving stale data, but
                        // polling still continues.
                        mGpsDataCache.clearCache();
                        startTimer();
                    }

                    @Override
                    public void onSuccess(@Nullable SdlGpsData result) {
                        if (mPendingPollingTask.orNull() != pollingTask) {
                            return;
                        }
                        // The result may be null and is passed to the cache as it is.
                        mGpsDataCache.updateGpsData(result);
                        startTimer();
                    }
                });
            }
        };
    }

    @Override
    public Set<RpcDetail> getInterestedRpcDetails() {
        return INTERESTED_RPC_DETAILS;
    }

    @Override
    public void onRpcAvailable(String rpc, Set<String> params) {
        if (isInterested(rpc, params)) {
            // A repeated availability notice restarts the one-second wait instead of starting a
            // second polling loop.
            startTimer();
        }
    }

    @Override
    public void onRpcNotAvailable(String rpc, Set<String> params) {
        if (isInterested(rpc, params)) {
            // Stops polling before clearing so no queued task or late response refills the cache.
            cancelTimer();
            mGpsDataCache.clearCache();
        }
    }

    /**
     * Marks a task built by createPollingTask as current so that its callbacks pass the identity
     * check.
     */
    @VisibleForTesting
    void setPendingPollingTask(Runnable pollingTask) {
        mPendingPollingTask = Optional.of(pollingTask);
    }
}
