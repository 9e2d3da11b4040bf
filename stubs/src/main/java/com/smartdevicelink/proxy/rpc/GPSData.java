// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

/** A position fix from the car's GPS. */
public class GPSData {
    private Double mLongitudeDegrees;
    private Double mLatitudeDegrees;
    private Double mAltitude;
    private Double mHeading;
    private Double mSpeed;
    private Integer mUtcYear;
    private Integer mUtcMonth;
    private Integer mUtcDay;
    private Integer mUtcHours;
    private Integer mUtcMinutes;
    private Integer mUtcSeconds;


    /** Longitude in degrees. */
    public Double getLongitudeDegrees() {
        return mLongitudeDegrees;
    }

    /** Sets: longitude in degrees. */
    public void setLongitudeDegrees(Double longitudeDegrees) {
        mLongitudeDegrees = longitudeDegrees;
    }

    /** Latitude in degrees. */
    public Double getLatitudeDegrees() {
        return mLatitudeDegrees;
    }

    /** Sets: latitude in degrees. */
    public void setLatitudeDegrees(Double latitudeDegrees) {
        mLatitudeDegrees = latitudeDegrees;
    }

    /** Altitude in meters. */
    public Double getAltitude() {
        return mAltitude;
    }

    /** Heading in degrees, 0 is north. */
    public Double getHeading() {
        return mHeading;
    }

    /** Speed in km/h. */
    public Double getSpeed() {
        return mSpeed;
    }

    /** Sets: speed in km/h. */
    public void setSpeed(Double speed) {
        mSpeed = speed;
    }

    /** UTC year. */
    public Integer getUtcYear() {
        return mUtcYear;
    }

    /** UTC month. */
    public Integer getUtcMonth() {
        return mUtcMonth;
    }

    /** UTC day. */
    public Integer getUtcDay() {
        return mUtcDay;
    }

    /** UTC hours. */
    public Integer getUtcHours() {
        return mUtcHours;
    }

    /** UTC minutes. */
    public Integer getUtcMinutes() {
        return mUtcMinutes;
    }

    /** UTC seconds. */
    public Integer getUtcSeconds() {
        return mUtcSeconds;
    }
}
