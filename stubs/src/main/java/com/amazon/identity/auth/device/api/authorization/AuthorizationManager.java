/*
 * Stand-in for the sign-in library's AuthorizationManager (com.amazon.identity.auth.device.api
 * .authorization.AuthorizationManager), which is not served and would talk to the sign-in service.
 *
 * Plain: authorize always succeeds, as if the user signed in, with a new random access token
 * ("Atza|" + a UUID) that is kept in the private preferences file "standin.identity" so that it
 * survives a restart. getToken returns the kept token (null when signed out); signOut forgets it.
 * Results are delivered on the main thread, after the call returns, as the real service answers
 * later.
 */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import java.util.UUID;

/**
 * Signs the user in and out and hands out the access token.
 */
public final class AuthorizationManager {
    private static final String STORE = "standin.identity";
    private static final String TOKEN_KEY = "accessToken";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AuthorizationManager() {}

    /**
     * Signs the user in and gives the new access token to the request context's listener.
     */
    public static void authorize(final AuthorizeRequest request) {
        final Context context = request.getRequestContext().getContext();
        final String token = "Atza|" + UUID.randomUUID();
        store(context).edit().putString(TOKEN_KEY, token).apply();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                AuthorizeListener listener = request.getRequestContext().getListener();
                if (listener != null) {
                    listener.onSuccess(new AuthorizeResult(token));
                }
            }
        });
    }

    /**
     * Gives the current access token (null when signed out) for the scope.
     */
    public static void getToken(Context context, String scope,
                                final Listener<AuthorizeResult, AuthError> listener) {
        final String token = store(context).getString(TOKEN_KEY, null);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(new AuthorizeResult(token));
            }
        });
    }

    /**
     * Signs the user out: the access token is forgotten.
     */
    public static void signOut(Context context, final Listener<Void, AuthError> listener) {
        store(context).edit().remove(TOKEN_KEY).apply();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(null);
            }
        });
    }

    private static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }
}
