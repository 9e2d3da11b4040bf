package com.amazon.alexa.sdl.auth;

import com.amazon.alexa.sdl.common.Observable;

/**
 * Holds whether the user is signed in and tells subscribers when that changes.
 */
public class AuthController {
    private static final String TAG = AuthController.class.getSimpleName();

    private final Observable<Boolean> mSignedInObservable;

    /**
     * @param isSignedIn whether the user is signed in when the app starts
     */
    public AuthController(boolean isSignedIn) {
        mSignedInObservable = new Observable<>(isSignedIn);
    }

    /**
     * @return the observable that fires true on sign-in and false on sign-out
     */
    public Observable<Boolean> getSignedInObservable() {
        return mSignedInObservable;
    }

    /** Records a sign-in and fires true. */
    public void userSignedIn() {
        mSignedInObservable.fire(true);
    }

    /** Records a sign-out and fires false. */
    public void userSignedOut() {
        mSignedInObservable.fire(false);
    }
}
