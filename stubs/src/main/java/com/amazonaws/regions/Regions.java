/*
 * Stand-in for the AWS SDK's region names (com.amazonaws.regions.Regions). Only the region the app
 * uses.
 */
package com.amazonaws.regions;

/**
 * AWS region names.
 */
public enum Regions {
    US_WEST_2("us-west-2");

    private final String mName;

    Regions(String name) {
        mName = name;
    }

    /** @return the region's name, e.g. "us-west-2" */
    public String getName() {
        return mName;
    }
}
