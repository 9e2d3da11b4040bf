/*
 * Stand-in for the sign-in library's result (com.amazon.identity.auth.device.api.authorization
 * .AuthorizeResult), which is not served.
 */
package com.amazon.identity.auth.device.api.authorization;

/**
 * The result of a sign-in or token request.
 */
public final class AuthorizeResult {
    private final String mAccessToken;

    /**
     * @param accessToken the access token, or null when the user is not signed in
     */
    public AuthorizeResult(String accessToken) {
        mAccessToken = accessToken;
    }

    /** @return the access token, or null when the user is not signed in */
    public String getAccessToken() {
        return mAccessToken;
    }
}
