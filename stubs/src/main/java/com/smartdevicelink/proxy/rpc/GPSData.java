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

    /** Sets: altitude in meters. */
    public void setAltitude(Double altitude) {
        mAltitude = altitude;
    }

    /** Heading in degrees, 0 is north. */
    public Double getHeading() {
        return mHeading;
    }

    /** Sets: heading in degrees, 0 is north. */
    public void setHeading(Double heading) {
        mHeading = heading;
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

    /** Sets: uTC year. */
    public void setUtcYear(Integer utcYear) {
        mUtcYear = utcYear;
    }

    /** UTC month. */
    public Integer getUtcMonth() {
        return mUtcMonth;
    }

    /** Sets: uTC month. */
    public void setUtcMonth(Integer utcMonth) {
        mUtcMonth = utcMonth;
    }

    /** UTC day. */
    public Integer getUtcDay() {
        return mUtcDay;
    }

    /** Sets: uTC day. */
    public void setUtcDay(Integer utcDay) {
        mUtcDay = utcDay;
    }

    /** UTC hours. */
    public Integer getUtcHours() {
        return mUtcHours;
    }

    /** Sets: uTC hours. */
    public void setUtcHours(Integer utcHours) {
        mUtcHours = utcHours;
    }

    /** UTC minutes. */
    public Integer getUtcMinutes() {
        return mUtcMinutes;
    }

    /** Sets: uTC minutes. */
    public void setUtcMinutes(Integer utcMinutes) {
        mUtcMinutes = utcMinutes;
    }

    /** UTC seconds. */
    public Integer getUtcSeconds() {
        return mUtcSeconds;
    }

    /** Sets: uTC seconds. */
    public void setUtcSeconds(Integer utcSeconds) {
        mUtcSeconds = utcSeconds;
    }
}
