/*
 * Immutable, serializable value holding a latitude and longitude in degrees, plus an optional name
 * and optional address lines. Instances come only from the nested builder, which tracks every
 * field as an Optional so it can tell "never set" apart from a value. build() hands the builder to
 * the private constructor, which unwraps both coordinates, so they must be set first. Equality and
 * hashing cover all four fields, and doubles are compared by their bit patterns.
 */
package com.amazon.alexa.sdl.navigation;

import com.google.common.base.Optional;

import java.io.Serializable;
import java.util.List;

public class LocationData implements Serializable {
    private final double mLatitudeInDegrees;
    private final double mLongitudeInDegrees;
    private final Optional<String> mLocationName;
    private final Optional<List<String>> mLocationAddress;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Both coordinates start absent and must be set before build(), because the constructor
         * calls get() on them.
         */
        private Optional<Double> mLatitudeInDegrees = Optional.absent();
        private Optional<Double> mLongitudeInDegrees = Optional.absent();
        private Optional<String> mLocationName = Optional.absent();
        private Optional<List<String>> mLocationAddress = Optional.absent();

        private Builder() {
        }

        public LocationData build() {
            return new LocationData(this);
        }

        public Builder latitudeInDegrees(double latitude) {
            mLatitudeInDegrees = Optional.of(latitude);
            return this;
        }

        /**
         * Optional.of keeps the caller's list reference rather than a copy, and a null argument
         * throws NullPointerException.
         */
        public Builder locationAddress(List<String> locationAddress) {
            mLocationAddress = Optional.of(locationAddress);
            return this;
        }

        /**
         * A null name throws NullPointerException here through Optional.of, so an absent name only
         * ever means "never set".
         */
        public Builder locationName(String locationName) {
            mLocationName = Optional.of(locationName);
            return this;
        }

        public Builder longitudeInDegrees(double longitude) {
            mLongitudeInDegrees = Optional.of(longitude);
            return this;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || LocationData.class != o.getClass()) {
            return false;
        }
        LocationData that = (LocationData) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the doubleToLongBits hashing below and keeps equals and hashCode consistent.
        if (Double.compare(that.mLatitudeInDegrees, mLatitudeInDegrees) != 0) {
            return false;
        }
        if (Double.compare(that.mLongitudeInDegrees, mLongitudeInDegrees) != 0) {
            return false;
        }
        if (!mLocationName.equals(that.mLocationName)) {
            return false;
        }
        return mLocationAddress.equals(that.mLocationAddress);
    }

    @Override
    public int hashCode() {
        long temp;
        temp = Double.doubleToLongBits(mLatitudeInDegrees);
        // Folds the 64-bit pattern into an int by XOR-ing its high and low halves, the same
        // folding Double.hashCode uses.
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mLongitudeInDegrees);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        // An absent Optional hashes to a fixed value, so two instances that both lack a name still
        // hash alike.
        result = 31 * result + mLocationName.hashCode();
        result = 31 * result + mLocationAddress.hashCode();
        return result;
    }

    public double latitudeInDegrees() {
        return mLatitudeInDegrees;
    }

    public Optional<List<String>> locationAddress() {
        return mLocationAddress;
    }

    public Optional<String> locationName() {
        return mLocationName;
    }

    public double longitudeInDegrees() {
        return mLongitudeInDegrees;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LocationData{");
        sb.append("mLatitudeInDegrees=").append(mLatitudeInDegrees);
        sb.append(", mLongitudeInDegrees=").append(mLongitudeInDegrees);
        sb.append(", mLocationName=").append(mLocationName);
        sb.append(", mLocationAddress=").append(mLocationAddress);
        sb.append('}');
        return sb.toString();
    }

    private LocationData(final Builder builder) {
        // get() on an absent Optional throws IllegalStateException, so build() fails when either
        // coordinate was never set.
        mLatitudeInDegrees = builder.mLatitudeInDegrees.get();
        mLongitudeInDegrees = builder.mLongitudeInDegrees.get();
        // Name and address are passed through as they are, including absent.
        mLocationName = builder.mLocationName;
        mLocationAddress = builder.mLocationAddress;
    }
}
