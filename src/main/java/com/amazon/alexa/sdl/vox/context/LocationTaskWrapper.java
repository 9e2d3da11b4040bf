package com.amazon.alexa.sdl.vox.context;

import android.location.Location;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Waits for a location task, so that a context resolver can answer synchronously.
 */
public class LocationTaskWrapper {
    private static final String TAG = LocationTaskWrapper.class.getSimpleName();

    /**
     * How long a location task may take before the location counts as unknown.
     */
    private static final long TIMEOUT_MS = 1000;

    /**
     * Blocks until the task is done and returns its location. Must not be called on the main
     * thread.
     *
     * @param task a location task, e.g. FusedLocationProviderClient.getLastLocation()
     * @return the location, or null when the task failed, timed out or the wait was interrupted
     */
    @Nullable
    public Location awaitTask(Task<Location> task) {
        try {
            return Tasks.await(task, TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | TimeoutException e) {
            Log.w(TAG, "No location: " + e);
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
