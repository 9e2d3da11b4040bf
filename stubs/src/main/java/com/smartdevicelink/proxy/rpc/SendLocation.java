// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCRequest;
import java.util.List;

/** Sends a destination to the car's navigation. */
public class SendLocation extends RPCRequest {
    private Double mLongitudeDegrees;
    private Double mLatitudeDegrees;
    private String mLocationName;
    private List<String> mAddressLines;

    /** An empty request; set its parameters before sending. */
    public SendLocation() {
        super(FunctionID.SEND_LOCATION);
    }

    /** Longitude. */
    public Double getLongitudeDegrees() {
        return mLongitudeDegrees;
    }

    /** Sets: longitude. */
    public void setLongitudeDegrees(Double longitudeDegrees) {
        mLongitudeDegrees = longitudeDegrees;
    }

    /** Latitude. */
    public Double getLatitudeDegrees() {
        return mLatitudeDegrees;
    }

    /** Sets: latitude. */
    public void setLatitudeDegrees(Double latitudeDegrees) {
        mLatitudeDegrees = latitudeDegrees;
    }

    /** The place's name. */
    public String getLocationName() {
        return mLocationName;
    }

    /** Sets: the place's name. */
    public void setLocationName(String locationName) {
        mLocationName = locationName;
    }

    /** The address lines. */
    public List<String> getAddressLines() {
        return mAddressLines;
    }

    /** Sets: the address lines. */
    public void setAddressLines(List<String> addressLines) {
        mAddressLines = addressLines;
    }
}
