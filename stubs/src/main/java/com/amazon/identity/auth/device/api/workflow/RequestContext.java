/*
 * Stand-in for the sign-in library's request context
 * (com.amazon.identity.auth.device.api.workflow.RequestContext), which is not served. It ties a
 * screen to the authorize listener that receives the sign-in result.
 */
package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

/**
 * The screen a sign-in runs from and the listener its result goes to.
 */
public final class RequestContext {
    private final Context mContext;
    private AuthorizeListener mListener;

    private RequestContext(Context context) {
        mContext = context;
    }

    /**
     * @param context the screen the sign-in runs from
     * @return a new context with no listener
     */
    public static RequestContext create(Context context) {
        return new RequestContext(context);
    }

    /**
     * Tells the context that its screen is in front again. Results are delivered as they come,
     * so there is nothing pending to hand over.
     */
    public void onResume() {
    }

    /**
     * @param listener receives the results of authorize requests made with this context
     */
    public void registerListener(AuthorizeListener listener) {
        mListener = listener;
    }

    /** @return the screen the sign-in runs from */
    public Context getContext() {
        return mContext;
    }

    /** @return the registered listener, or null if none was registered */
    public AuthorizeListener getListener() {
        return mListener;
    }
}
