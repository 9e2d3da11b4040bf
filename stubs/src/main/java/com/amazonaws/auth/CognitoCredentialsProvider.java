/*
 * Stand-in for the AWS SDK's Cognito credentials provider (com.amazonaws.auth
 * .CognitoCredentialsProvider). The AWS SDK is not taken; this holds the identity pool and region
 * that the Lambda stand-in is called with. No credentials are fetched.
 */
package com.amazonaws.auth;

import com.amazonaws.regions.Regions;

/**
 * Credentials of an identity pool.
 */
public class CognitoCredentialsProvider {
    private final Regions mRegion;

    /**
     * @param identityPoolId the identity pool
     * @param region the pool's region
     */
    public CognitoCredentialsProvider(String identityPoolId, Regions region) {
        mRegion = region;
    }

    /** @return the pool's region */
    public Regions getRegion() {
        return mRegion;
    }
}
