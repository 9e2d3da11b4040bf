/*
 * Immutable point-of-interest entry with display strings for name, address and distance and an
 * optional LocationData used for navigation. As an SdlChoice, toChoice puts the name, address and
 * distance into the menu name, secondary text and tertiary text of an SDL Choice. Items come only
 * from the builder, whose string fields start as "" and reject null, and whose location starts
 * absent. Equality and hashing cover all four fields.
 */
package com.amazon.alexa.sdl.navigation;

import android.support.annotation.NonNull;

import com.amazon.alexa.sdl.SdlChoice;
import com.google.common.base.Optional;
import com.smartdevicelink.proxy.rpc.Choice;

import static com.google.common.base.Preconditions.checkNotNull;

public class PoiItem implements SdlChoice{
    private final String mDistance;
    private final String mName;
    private final String mAddress;
    private final Optional<LocationData> mLocationData;

    public static PoiItemBuilder builder() {
        return new PoiItemBuilder();
    }

    public static class PoiItemBuilder {

        private String mDistance;
        private String mName;
        private String mAddress;
        private Optional<LocationData> mLocationData;

        /**
         * Defaults make every field non-null even when no setter is called, which equals and
         * hashCode rely on when they call methods on each field directly.
         */
        private PoiItemBuilder() {
            mDistance = "";
            mName = "";
            mAddress = "";
            mLocationData = Optional.absent();
        }

        public PoiItemBuilder address(@NonNull final String address) {
            mAddress = checkNotNull(address);
            return this;
        }

        public PoiItem build() {
            return new PoiItem(this);
        }

        public PoiItemBuilder distance(@NonNull final String distance) {
            mDistance = checkNotNull(distance);
            return this;
        }

        public PoiItemBuilder locationData(@NonNull final LocationData locationData) {
            // A null argument throws NullPointerException through Optional.of, the same outcome as
            // checkNotNull on the string setters.
            mLocationData = Optional.of(locationData);
            return this;
        }

        public PoiItemBuilder name(@NonNull final String name) {
            mName = checkNotNull(name);
            return this;
        }
    }

    public String address () {
        return mAddress;
    }

    public String distance() {
        return mDistance;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || PoiItem.class != o.getClass()) {
            return false;
        }
        final PoiItem poiItem = (PoiItem) o;
        if (!mDistance.equals(poiItem.mDistance)) {
            return false;
        }
        if (!mName.equals(poiItem.mName)) {
            return false;
        }
        if (!mAddress.equals(poiItem.mAddress)) {
            return false;
        }
        // Two absent locations are equal; present ones are compared with LocationData.equals,
        // which covers the coordinates, name and address.
        return mLocationData.equals(poiItem.mLocationData);
    }

    @Override
    public int hashCode() {
        // Combines the four field hashes in the usual multiply-by-31 chain, in the same order that
        // equals compares them.
        int result = mDistance.hashCode();
        result = 31 * result + mName.hashCode();
        result = 31 * result + mAddress.hashCode();
        result = 31 * result + mLocationData.hashCode();
        return result;
    }

    public Optional<LocationData> locationData() {
        return mLocationData;
    }

    public String name() {
        return mName;
    }
@Override
    public Choice toChoice() {
        final Choice choice = new Choice();
        choice.setMenuName(mName);
        choice.setSecondaryText(mAddress);
        choice.setTertiaryText(mDistance);
        return choice;
    }
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PoiItem{");
        sb.append("mDistance='").append(mDistance).append('\'');
        sb.append(", mName='").append(mName).append('\'');
        sb.append(", mAddress='").append(mAddress).append('\'');
        sb.append(", mLocationData=").append(mLocationData);
        sb.append('}');
        return sb.toString();
    }

    private PoiItem(final PoiItemBuilder builder) {
        // Copies the builder's current values, and strings and Optionals cannot change, so later
        // setter calls on the same builder do not affect this item.
        mDistance = builder.mDistance;
        mName = builder.mName;
        mAddress = builder.mAddress;
        mLocationData = builder.mLocationData;
    }
}
