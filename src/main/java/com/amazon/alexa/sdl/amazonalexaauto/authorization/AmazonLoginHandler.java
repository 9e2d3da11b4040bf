package com.amazon.alexa.sdl.amazonalexaauto.authorization;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.amazon.alexa.sdl.amazonalexaauto.ConnectActivity;
import com.amazon.alexa.sdl.amazonalexaauto.DeviceProperties;
import com.amazon.alexa.sdl.common.Constants;
import com.amazon.alexa.sdl.common.LocalBroadcaster;
import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.amazon.alexa.sdl.common.build.BuildVariables;
import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the user in and out. A sign-in stores the login status and access token, tells the app
 * through the local "authStatusChanged" broadcast and opens the home screen; a sign-out undoes
 * all three but the screen.
 */
public final class AmazonLoginHandler {
    private static final String TAG = AmazonLoginHandler.class.getSimpleName();

    private static Optional<AmazonLoginHandler> sInstance = Optional.absent();

    private final Context mContext;
    private final PreferenceHelper mPreferenceHelper;
    private final LocalBroadcaster mLocalBroadcaster;
    private RequestContext mRequestContext;
    private volatile boolean mShouldBlockRequests;

    private AmazonLoginHandler(Context context) {
        mContext = Preconditions.checkNotNull(context);
        mPreferenceHelper = new PreferenceHelper();
        mLocalBroadcaster = new LocalBroadcaster(context);
    }

    /**
     * Makes the process's handler. It keeps the activity's application context only.
     */
    public static synchronized void createInstance(Activity activity) {
        sInstance = Optional.of(new AmazonLoginHandler(activity.getApplicationContext()));
    }

    /**
     * @return the process's handler, absent until {@link #createInstance(Activity)} ran
     */
    public static synchronized Optional<AmazonLoginHandler> getInstance() {
        return sInstance;
    }

    /**
     * Uses the given context for sign-ins from now on and listens to their results.
     */
    public void setRequestContext(RequestContext requestContext) {
        mRequestContext = Preconditions.checkNotNull(requestContext);
        mRequestContext.registerListener(new AuthorizeListener() {
            @Override
            public void onSuccess(AuthorizeResult result) {
                onSignedIn(result.getAccessToken());
            }

            @Override
            public void onError(AuthError error) {
                mShouldBlockRequests = false;
            }

            @Override
            public void onCancel() {
                mShouldBlockRequests = false;
            }
        });
    }

    /**
     * While true, {@link #login()} does nothing. A login sets it until its screen resumes, so a
     * second tap can't start a second sign-in.
     */
    public void setShouldBlockRequests(boolean shouldBlockRequests) {
        mShouldBlockRequests = shouldBlockRequests;
    }

    /**
     * Starts an interactive sign-in for the assistant's scope.
     */
    public void login() {
        if (mShouldBlockRequests) {
            return;
        }
        mShouldBlockRequests = true;
        if (mRequestContext == null) {
            // Reached from the tutorial, which has no request context of its own.
            setRequestContext(RequestContext.create(mContext));
        }
        AuthorizationManager.authorize(
                new AuthorizeRequest(mRequestContext, Constants.ALEXA_ALL, createScopeData()));
    }

    /**
     * Asks for the stored access token; if the user is still signed in, goes on as after a
     * sign-in, otherwise records the sign-out.
     */
    public void checkLoginStatus() {
        AuthorizationManager.getToken(mContext, Constants.ALEXA_ALL,
                new Listener<AuthorizeResult, AuthError>() {
                    @Override
                    public void onSuccess(AuthorizeResult result) {
                        if (result.getAccessToken() != null) {
                            onSignedIn(result.getAccessToken());
                        } else {
                            onSignedOut();
                        }
                    }

                    @Override
                    public void onError(AuthError error) {
                    }
                });
    }

    /**
     * Signs the user out.
     */
    public void logout() {
        AuthorizationManager.signOut(mContext, new Listener<Void, AuthError>() {
            @Override
            public void onSuccess(Void result) {
                onSignedOut();
            }

            @Override
            public void onError(AuthError error) {
            }
        });
    }

    private void onSignedIn(String accessToken) {
        mPreferenceHelper.getDefaultSharedPreferencesEditor(mContext)
                .putBoolean(Constants.LOGIN_STATUS, true)
                .putString(com.amazon.alexa.sdl.vox.Constants.ACCESS_TOKEN_PREFERENCE, accessToken)
                .apply();
        broadcastAuthStatus(true);

        Intent home = new Intent(mContext, ConnectActivity.class);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(home);
    }

    private void onSignedOut() {
        mPreferenceHelper.getDefaultSharedPreferencesEditor(mContext)
                .putBoolean(Constants.LOGIN_STATUS, false)
                .remove(com.amazon.alexa.sdl.vox.Constants.ACCESS_TOKEN_PREFERENCE)
                .apply();
        broadcastAuthStatus(false);
    }

    private void broadcastAuthStatus(boolean isUserLoggedIn) {
        Intent intent = new Intent(Constants.AUTHENTICATION_STATUS_CHANGED);
        intent.putExtra(Constants.KEY_IS_USER_LOGGED_IN, isUserLoggedIn);
        mLocalBroadcaster.broadcast(intent);
    }

    /** The product and this install, sent with the scope. */
    private JSONObject createScopeData() {
        JSONObject scopeData = new JSONObject();
        try {
            scopeData.put(Constants.PRODUCT_ID_FIELD,
                    BuildVariables.getInstance().getProductIdFromVariant().or(""));
            scopeData.put(Constants.PRODUCT_INSTANCE_ATTRIBUTES_FIELD, new JSONObject().put(
                    Constants.DEVICE_SERIAL_NUMBER_FIELD,
                    new DeviceProperties(mContext).getDeviceSerialNumber()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return scopeData;
    }
}
