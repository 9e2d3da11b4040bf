package com.amazon.alexa.sdl.connection;

import com.amazon.alexa.sdl.common.Observable;

/**
 * Follows whether a head unit is connected; the observable starts at false.
 */
public class ConnectionController {

    private final Observable<Boolean> mSdlConnectionObservable = new Observable<>(false);

    /**
     * @return the observable of the head unit's connection state.
     */
    public Observable<Boolean> getSdlConnectionObservable() {
        return mSdlConnectionObservable;
    }

    /**
     * Called when a head unit connects.
     */
    public void onDeviceConnected() {
        mSdlConnectionObservable.fire(true);
    }

    /**
     * Called when the head unit disconnects.
     */
    public void onDeviceDisconnected() {
        mSdlConnectionObservable.fire(false);
    }
}
