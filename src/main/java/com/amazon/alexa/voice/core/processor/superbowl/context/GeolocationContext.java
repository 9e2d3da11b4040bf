/*
 * Builds the Geolocation GeolocationState context, whose payload reports a timestamp and a
 * coordinate plus an optional altitude, heading and speed. The Builder starts with the current
 * time as an ISO 8601 timestamp and collects the parts through chained setters. build() checks
 * that the timestamp and coordinate are not null before the private constructor copies every
 * field. getPayload asks each present part for its JSON through the package-private toJson methods
 * and nests it under a fixed key, leaving out any optional part that was never set. The nested
 * value classes are immutable and compare their doubles with Double.compare, which matches their
 * bit-based hash codes.
 */
package com.amazon.alexa.voice.core.processor.superbowl.context;

import com.amazon.alexa.voice.core.internal.util.DateTimeUtils;
import com.amazon.alexa.voice.core.internal.util.Preconditions;
import com.amazon.alexa.voice.core.processor.superbowl.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines a Context that is used to send current device location to the Alexa service.
 * To successfully build a context, at the bare minimum you want to set timestamp and coordinate. Others are optional.
 *
 * @see Coordinate
 * @see Speed
 * @see Heading
 * @see Altitude
 */
public final class GeolocationContext extends Context {

    /**
     * Assigned only in the constructor; timestamp and coordinate are non-null there because
     * build() checks them, while the other three may be null.
     */
    private String timestamp;
    private Coordinate coordinate;
    private Altitude altitude;
    private Heading heading;
    private Speed speed;

    /**
     * The builder's values are copied into fields, not the builder kept, so later setter calls on
     * the same builder do not reach this context.
     */
    private GeolocationContext(Builder builder) {
        super(builder);
        this.timestamp = builder.timestamp;
        this.coordinate = builder.coordinate;
        this.altitude = builder.altitude;
        this.heading = builder.heading;
        this.speed = builder.speed;
    }

    @Override
    protected JSONObject getPayload() throws JSONException {
        // timestamp and coordinate are always written; a null altitude, heading or speed leaves
        // that key out entirely instead of writing a JSON null.
        JSONObject payload = new JSONObject();
        payload.put("timestamp", timestamp);
        payload.put("coordinate", coordinate.toJson());
        if (altitude != null) payload.put("altitude", altitude.toJson());
        if (heading != null) payload.put("heading", heading.toJson());
        if (speed != null) payload.put("speed", speed.toJson());
        return payload;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        GeolocationContext that = (GeolocationContext) o;

        // No null checks are needed on timestamp and coordinate, since build() refuses to create a
        // context without them.
        if (!timestamp.equals(that.timestamp)) return false;
        if (!coordinate.equals(that.coordinate)) return false;
        // Optional parts count as equal when both are null or when equals holds, so a context
        // without altitude never equals one that has it.
        if (altitude != null ? !altitude.equals(that.altitude) : that.altitude != null)
            return false;
        if (heading != null ? !heading.equals(that.heading) : that.heading != null) return false;
        return speed != null ? speed.equals(that.speed) : that.speed == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + timestamp.hashCode();
        result = 31 * result + coordinate.hashCode();
        // A missing optional part adds 0, consistent with equals treating two nulls as equal.
        result = 31 * result + (altitude != null ? altitude.hashCode() : 0);
        result = 31 * result + (heading != null ? heading.hashCode() : 0);
        result = 31 * result + (speed != null ? speed.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "GeolocationContext{" +
                "namespace='" + getNamespace() + '\'' +
                ", name='" + getName() + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", coordinate=" + coordinate +
                ", altitude=" + altitude +
                ", heading=" + heading +
                ", speed=" + speed +
                '}';
    }

    /**
     * Builder for geolocation context
     * @see GeolocationContext
     */
    public static final class Builder extends Context.Builder<GeolocationContext> {
        private String timestamp;
        private Coordinate coordinate;
        private Altitude altitude;
        private Heading heading;
        private Speed speed;

        public Builder() {
            super("Geolocation", "GeolocationState");
            // The default is taken when the builder is created, not when build() runs, so a
            // builder kept for a while reports its creation time unless timestamp(...) is called.
            timestamp = DateTimeUtils.iso8601(DateTimeUtils.now());
        }

        /**
         * Set timestamp in millis, formatted as ISO 8601 using {@link DateTimeUtils}
         * @param timestampMillis the timestamp as long in millis
         * @return this builder
         * @see DateTimeUtils
         */
        public GeolocationContext.Builder timestamp(long timestampMillis) {
            // Formats the milliseconds with DateTimeUtils.iso8601 and stores the result through
            // the String overload, so both setters end in the same field.
            return timestamp(DateTimeUtils.iso8601(timestampMillis));
        }

        /**
         * Stored unchecked; passing null here makes build() fail on the timestamp check, even
         * though the constructor had set a default.
         */
        public GeolocationContext.Builder timestamp(String timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Required: build() fails while this is still null.
         */
        public GeolocationContext.Builder coordinate(Coordinate coordinate) {
            this.coordinate = coordinate;
            return this;
        }

        /**
         * Optional; leaving it unset or setting null keeps altitude out of the payload.
         */
        public GeolocationContext.Builder altitude(Altitude altitude) {
            this.altitude = altitude;
            return this;
        }

        public GeolocationContext.Builder heading(Heading heading) {
            this.heading = heading;
            return this;
        }

        public GeolocationContext.Builder speed(Speed speed) {
            this.speed = speed;
            return this;
        }

        @Override
        public GeolocationContext build() {
            // Only these two fields are required; altitude, heading and speed are never checked.
            Preconditions.notNull(timestamp, "timestamp == null");
            Preconditions.notNull(coordinate, "coordinate == null");
            return new GeolocationContext(this);
        }
    }

    /**
     * A location pinpoint
     */
    public static class Coordinate {
        /**
         * No range checks are made, so any double, including NaN or a latitude beyond 90, is
         * stored as given.
         */
        private final double latitudeInDegrees;
        private final double longitudeInDegrees;
        private final double accuracyInMeters;

        /**
         * Constructs a new location, which is defined by latitude and longitude.
         * In addition provides an estimate of accuracy.
         *
         * @param latitudeInDegrees latitude in degrees
         * @param longitudeInDegrees longitude in degrees
         * @param accuracyInMeters accuracy defined in meters
         */
        public Coordinate(double latitudeInDegrees, double longitudeInDegrees, double accuracyInMeters) {
            this.latitudeInDegrees = latitudeInDegrees;
            this.longitudeInDegrees = longitudeInDegrees;
            this.accuracyInMeters = accuracyInMeters;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Coordinate that = (Coordinate) o;

            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, the same
            // split the bit-based hashCode makes, so equal coordinates always share a hash.
            if (Double.compare(that.latitudeInDegrees, latitudeInDegrees) != 0) return false;
            if (Double.compare(that.longitudeInDegrees, longitudeInDegrees) != 0) return false;
            return Double.compare(that.accuracyInMeters, this.accuracyInMeters) == 0;
        }

        @Override
        public int hashCode() {
            int result;
            long temp;
            // Each double is hashed by folding its 64 raw bits into an int; 0.0 gives 0, while
            // -0.0, with only the sign bit set, gives -2147483648.
            temp = Double.doubleToLongBits(latitudeInDegrees);
            result = (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(longitudeInDegrees);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(accuracyInMeters);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }

        @Override
        public String toString() {
            return "Coordinate{" +
                    "latitudeInDegrees=" + latitudeInDegrees +
                    ", longitudeInDegrees=" + longitudeInDegrees +
                    ", accuracyInMeters=" + accuracyInMeters +
                    '}';
        }

        /**
         * Called by getPayload for the coordinate key; org.json's put rejects NaN and infinite
         * doubles with a JSONException, which then propagates out of getPayload.
         */
        JSONObject toJson() throws JSONException {
            JSONObject coordinate = new JSONObject();
            coordinate.put("latitudeInDegrees", latitudeInDegrees);
            coordinate.put("longitudeInDegrees", longitudeInDegrees);
            coordinate.put("accuracyInMeters", accuracyInMeters);
            return coordinate;
        }
    }

    /**
     * Altitude defined in meters
     */
    public static final class Altitude {
        private final double altitudeInMeters;
        private final double accuracyInMeters;

        /**
         * Constructs a new altitude object
         *
         * @param altitudeInMeters altitude defined in meters
         * @param accuracyInMeters accuracy defined in meters
         */
        public Altitude(double altitudeInMeters, double accuracyInMeters) {
            this.altitudeInMeters = altitudeInMeters;
            this.accuracyInMeters = accuracyInMeters;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Altitude altitude = (Altitude) o;

            // Uses the same Double.compare rule as Coordinate, which keeps equals consistent with
            // the bit-folded hashCode below.
            if (Double.compare(altitude.altitudeInMeters, altitudeInMeters) != 0) return false;
            return Double.compare(altitude.accuracyInMeters, accuracyInMeters) == 0;
        }

        @Override
        public int hashCode() {
            int result;
            long temp;
            // Altitude and accuracy are each folded from their raw bits and combined with the
            // multiplier 31.
            temp = Double.doubleToLongBits(altitudeInMeters);
            result = (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(accuracyInMeters);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }

        /**
         * Nested by getPayload under the altitude key only when an altitude was set.
         */
        JSONObject toJson() throws JSONException {
            JSONObject altitude = new JSONObject();
            altitude.put("altitudeInMeters", altitudeInMeters);
            altitude.put("accuracyInMeters", accuracyInMeters);
            return altitude;
        }

        @Override
        public String toString() {
            return "Altitude{" +
                    "altitudeInMeters=" + altitudeInMeters +
                    ", accuracyInMeters=" + accuracyInMeters +
                    '}';
        }
    }

    /**
     * Provides data about heading or direction in which device is heading in degrees
     */
    public static final class Heading {
        private final double directionInDegrees;

        /**
         * Constructs a new heading
         *
         * @param directionInDegrees the heading in degrees
         */
        public Heading(double directionInDegrees) {
            // Any double is accepted; the heading is not reduced into 0..360.
            this.directionInDegrees = directionInDegrees;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Heading heading = (Heading) o;

            // Double.compare makes 0.0 and -0.0 unequal here, matching the differing hash codes
            // they produce.
            return Double.compare(heading.directionInDegrees, directionInDegrees) == 0;
        }

        @Override
        public int hashCode() {
            long temp = Double.doubleToLongBits(directionInDegrees);
            return (int) (temp ^ (temp >>> 32));
        }

        @Override
        public String toString() {
            return "Heading{" +
                    "directionInDegrees=" + directionInDegrees +
                    '}';
        }


        /**
         * Written by getPayload under the heading key, only when a heading was set.
         */
        JSONObject toJson() throws JSONException {
            JSONObject heading = new JSONObject();
            heading.put("directionInDegrees", directionInDegrees);
            return heading;
        }
    }

    /**
     * Provides data about speed of device in meters per second
     */
    public static final class Speed {
        private final double speedInMetersPerSecond;

        /**
         * Constructs a new speed
         *
         * @param speedInMetersPerSecond the speed
         */
        public Speed(double speedInMetersPerSecond) {
            // Negative or NaN speeds are stored unchanged; no check is made.
            this.speedInMetersPerSecond = speedInMetersPerSecond;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Speed speed = (Speed) o;

            return Double.compare(speed.speedInMetersPerSecond, speedInMetersPerSecond) == 0;
        }

        @Override
        public int hashCode() {
            long temp = Double.doubleToLongBits(speedInMetersPerSecond);
            // Folds the raw bits of the double; for 0.0 this is 0.
            return (int) (temp ^ (temp >>> 32));
        }

        @Override
        public String toString() {
            return "Speed{" +
                    "speedInMetersPerSecond=" + speedInMetersPerSecond +
                    '}';
        }

        /**
         * Written by getPayload under the speed key, only when a speed was set.
         */
        JSONObject toJson() throws JSONException {
            JSONObject speed = new JSONObject();
            speed.put("speedInMetersPerSecond", speedInMetersPerSecond);
            return speed;
        }
    }
}
