package com.amazon.alexa.voice.core.processor.superbowl;

/**
 * Gives the signed-in user's access token for requests to the voice service.
 */
public interface AccessTokenProvider {
    /**
     * @return the current access token, or null when no user is signed in
     */
    String getAccessToken();
}
