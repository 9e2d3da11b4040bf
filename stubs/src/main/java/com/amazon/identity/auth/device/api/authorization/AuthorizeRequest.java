/*
 * Stand-in for the sign-in library's authorize request (com.amazon.identity.auth.device.api
 * .authorization.AuthorizeRequest), which is not served.
 */
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

import org.json.JSONObject;

/**
 * An interactive sign-in asking for one scope.
 */
public final class AuthorizeRequest {
    private final RequestContext mRequestContext;

    /**
     * @param requestContext where the result goes
     * @param scope the scope asked for
     * @param scopeData data sent with the scope (product and device)
     */
    public AuthorizeRequest(RequestContext requestContext, String scope, JSONObject scopeData) {
        mRequestContext = requestContext;
    }

    /** @return where the result goes */
    public RequestContext getRequestContext() {
        return mRequestContext;
    }
}
