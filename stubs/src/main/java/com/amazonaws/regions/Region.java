/*
 * Stand-in for the AWS SDK's region (com.amazonaws.regions.Region).
 */
package com.amazonaws.regions;

/**
 * A region a client talks to.
 */
public final class Region {
    private final Regions mRegions;

    private Region(Regions regions) {
        mRegions = regions;
    }

    /** @return the region with the given name */
    public static Region getRegion(Regions regions) {
        return new Region(regions);
    }

    /** @return the region's name */
    public String getName() {
        return mRegions.getName();
    }
}
