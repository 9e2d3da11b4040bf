package com.amazon.alexa.sdl.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Sends and receives broadcasts inside the app's process. Every instance shares the process-wide
 * {@link LocalBroadcastManager}, so a receiver registered through one instance can be unregistered through another.
 */
public class LocalBroadcaster {

    private final LocalBroadcastManager mLocalBroadcastManager;

    /**
     * @param context any context of the app.
     */
    public LocalBroadcaster(Context context) {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    /**
     * Sends an intent to the receivers registered for it.
     *
     * @param intent the intent.
     */
    public void broadcast(Intent intent) {
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Registers a receiver for the intents matching a filter.
     *
     * @param receiver the receiver.
     * @param filter the filter.
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        mLocalBroadcastManager.registerReceiver(receiver, filter);
    }

    /**
     * Unregisters a receiver from every filter it was registered with.
     *
     * @param receiver the receiver.
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        mLocalBroadcastManager.unregisterReceiver(receiver);
    }
}
