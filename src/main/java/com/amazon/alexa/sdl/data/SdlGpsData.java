/*
 * Carries one position fix (longitude, latitude, altitude, speed, heading and a UTC timestamp),
 * each as an Optional so a missing reading stays absent rather than becoming zero. Instances come
 * only from the nested Builder, because the constructor is private. The Builder either starts with
 * every field absent and is filled by its setters, or is copied from an SDL GPSData message. In
 * that copy, null readings become absent, the six UTC date parts are joined into one ISO 8601
 * string, and a heading of 0 is rewritten to 360. Equality and hashing cover all six fields.
 */
package com.amazon.alexa.sdl.data;

import android.support.annotation.NonNull;

import com.google.common.base.Optional;
import com.smartdevicelink.proxy.rpc.GPSData;

/**
 * A user-facing type that contains a subset of fields from the SDL GPSData type.
 */
public class SdlGpsData {
    private final Optional<Double> mLongitudeInDegrees;
    private final Optional<Double> mLatitudeInDegrees;
    private final Optional<Double> mAltitudeInMeters;
    private final Optional<Double> mSpeedInKmPerHour;
    private final Optional<Double> mHeadingInDegrees;
    /**
     * When filled from GPSData, this holds the year followed by month, day, hour, minute and
     * second, each padded to at least two digits and ending in Z. When set through the Builder, it
     * holds whatever string was passed.
     */
    private final Optional<String> mIso8601UtcTimestamp;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Create an SdlGpsData builder using SDL GPSData.
     *
     * @param gpsData The SDL GPSData object to use as a source.
     * @return The builder.
     */
    public static Builder fromHeadUnitGpsData(@NonNull final GPSData gpsData) {
        // Returns the builder rather than a built value, so a caller can override any copied field
        // before calling build.
        return new Builder(gpsData);
    }

    public Optional<Double> altitudeInMeters() {
        return mAltitudeInMeters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SdlGpsData sdlGpsData = (SdlGpsData) o;

        // Optional equality holds only when both are absent or both hold equal values. Double
        // values compare through Double.equals, so 0.0 and -0.0 differ here.
        if (!mLongitudeInDegrees.equals(sdlGpsData.mLongitudeInDegrees)) {
            return false;
        }
        if (!mLatitudeInDegrees.equals(sdlGpsData.mLatitudeInDegrees)) {
            return false;
        }
        if (!mAltitudeInMeters.equals(sdlGpsData.mAltitudeInMeters)) {
            return false;
        }
        if (!mSpeedInKmPerHour.equals(sdlGpsData.mSpeedInKmPerHour)) {
            return false;
        }
        if (!mHeadingInDegrees.equals(sdlGpsData.mHeadingInDegrees)) {
            return false;
        }
        return mIso8601UtcTimestamp.equals(sdlGpsData.mIso8601UtcTimestamp);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields in the same order that equals compares them, so equal
        // instances always produce equal hashes.
        int result = mLongitudeInDegrees.hashCode();
        result = 31 * result + mLatitudeInDegrees.hashCode();
        result = 31 * result + mAltitudeInMeters.hashCode();
        result = 31 * result + mSpeedInKmPerHour.hashCode();
        result = 31 * result + mHeadingInDegrees.hashCode();
        result = 31 * result + mIso8601UtcTimestamp.hashCode();
        return result;
    }

    public Optional<Double> headingInDegrees() {
        return mHeadingInDegrees;
    }

    public Optional<String> iso8601UtcTimestamp() {
        return mIso8601UtcTimestamp;
    }

    public Optional<Double> latitudeInDegrees() {
        return mLatitudeInDegrees;
    }

    public Optional<Double> longitudeInDegrees() {
        return mLongitudeInDegrees;
    }

    public Optional<Double> speedInKmPerHour() {
        return mSpeedInKmPerHour;
    }

    @Override
    public String toString() {
        return "SdlGpsData{" + "mLongitudeInDegrees=" + mLongitudeInDegrees
                + ", mLatitudeInDegrees=" + mLatitudeInDegrees + ", mAltitudeInMeters="
                + mAltitudeInMeters + ", mSpeedInKmPerHour=" + mSpeedInKmPerHour
                + ", mHeadingInDegrees=" + mHeadingInDegrees + ", mIso8601UtcTimestamp="
                + mIso8601UtcTimestamp + '}';
    }

    /**
     * Copies the builder's current Optionals. Later setter calls replace the builder's fields
     * rather than mutating them, so an already-built instance does not change.
     */
    private SdlGpsData(Builder builder) {
        mLongitudeInDegrees = builder.mLongitudeInDegrees;
        mLatitudeInDegrees = builder.mLatitudeInDegrees;
        mAltitudeInMeters = builder.mAltitudeInMeters;
        mSpeedInKmPerHour = builder.mSpeedInKmPerHour;
        mHeadingInDegrees = builder.mHeadingInDegrees;
        mIso8601UtcTimestamp = builder.mIso8601UtcTimestamp;
    }

    public static class Builder {
        /**
         * The two heading constants are used only by the GPSData-copying constructor. The
         * headingInDegrees setter stores its argument unchanged, so a manually set 0.0 stays 0.0.
         */
        private static final double COMMON_HEADING_NORTH = 360.0;
        private static final double SDL_HEADING_NORTH = 0.0;
        private static final String COLON = ":";
        private static final String DASH = "-";
        private static final String TANGO = "T";
        private static final String ZULU = "Z";
        private Optional<Double> mLongitudeInDegrees;
        private Optional<Double> mLatitudeInDegrees;
        private Optional<Double> mAltitudeInMeters;
        private Optional<Double> mSpeedInKmPerHour;
        private Optional<Double> mHeadingInDegrees;
        private Optional<String> mIso8601UtcTimestamp;

        /**
         * Produces a value only when all six UTC parts are non-null. If any one is missing, the
         * whole timestamp is absent rather than partial.
         */
        private static Optional<String> toIso8601(@NonNull GPSData gpsData) {
            Integer utcYear = gpsData.getUtcYear();
            Integer utcMonth = gpsData.getUtcMonth();
            Integer utcDay = gpsData.getUtcDay();
            Integer utcHour = gpsData.getUtcHours();
            Integer utcMinutes = gpsData.getUtcMinutes();
            Integer utcSeconds = gpsData.getUtcSeconds();
            if (utcYear != null && utcMonth != null && utcDay != null && utcHour != null
                    && utcMinutes != null && utcSeconds != null) {
                // The year is written without padding, while the other five parts go through
                // zeroPad. For example, month 3, hour 0 and second 45 appear as "03", "00" and
                // "45".
                return Optional.of(Integer.toString(utcYear) + DASH + zeroPad(utcMonth) + DASH
                        + zeroPad(utcDay) + TANGO + zeroPad(utcHour) + COLON + zeroPad(utcMinutes)
                        + COLON + zeroPad(utcSeconds) + ZULU);
            }
            return Optional.absent();
        }

        /**
         * Pads only values below 10, so 7 becomes "07" and 12 stays "12". Values of 100 or more
         * keep all their digits.
         */
        private static String zeroPad(int value) {
            if (value < 10) {
                return "0" + Integer.toString(value);
            }
            return Integer.toString(value);
        }

        /**
         * Each setter overwrites any earlier value for its field and returns this builder for
         * chaining.
         */
        public Builder altitudeInMeters(double altitudeInMeters) {
            mAltitudeInMeters = Optional.of(altitudeInMeters);
            return this;
        }

        public SdlGpsData build() {
            return new SdlGpsData(this);
        }

        public Builder headingInDegrees(double headingInDegrees) {
            mHeadingInDegrees = Optional.of(headingInDegrees);
            return this;
        }

        /**
         * The string is stored as given, without checking that it is ISO 8601.
         */
        public Builder iso8601UtcTimestamp(@NonNull final String timestamp) {
            mIso8601UtcTimestamp = Optional.of(timestamp);
            return this;
        }

        public Builder latitudeInDegrees(double latitudeInDegrees) {
            mLatitudeInDegrees = Optional.of(latitudeInDegrees);
            return this;
        }

        public Builder longitudeInDegrees(double longitudeInDegrees) {
            mLongitudeInDegrees = Optional.of(longitudeInDegrees);
            return this;
        }

        public Builder speedInKmPerHour(double speedInKmPerHour) {
            mSpeedInKmPerHour = Optional.of(speedInKmPerHour);
            return this;
        }

        private Builder() {
            mLongitudeInDegrees = Optional.absent();
            mLatitudeInDegrees = Optional.absent();
            mAltitudeInMeters = Optional.absent();
            mSpeedInKmPerHour = Optional.absent();
            mHeadingInDegrees = Optional.absent();
            mIso8601UtcTimestamp = Optional.absent();
        }

        /**
         * Each nullable GPSData getter is wrapped with fromNullable, so a reading the head unit
         * did not send stays absent.
         */
        private Builder(@NonNull final GPSData gpsData) {
            mLongitudeInDegrees = Optional.fromNullable(gpsData.getLongitudeDegrees());
            mLatitudeInDegrees = Optional.fromNullable(gpsData.getLatitudeDegrees());
            mAltitudeInMeters = Optional.fromNullable(gpsData.getAltitude());
            mSpeedInKmPerHour = Optional.fromNullable(gpsData.getSpeed());
            mIso8601UtcTimestamp = toIso8601(gpsData);

            // Coalesce SDL value of heading north to user-facing value
            // user-facing value for heading north is 360 deg while SDL device value for heading north is 0 deg
            final Double headingInDegrees = gpsData.getHeading();
            // The null check must come first, because comparing a null Double with the primitive
            // constant would unbox it and throw. A heading of 0.0 becomes 360.0, 90.0 stays 90.0,
            // and null stays absent.
            if (headingInDegrees != null && headingInDegrees == SDL_HEADING_NORTH) {
                mHeadingInDegrees = Optional.of(COMMON_HEADING_NORTH);
            } else {
                mHeadingInDegrees = Optional.fromNullable(headingInDegrees);
            }
        }
    }
}
