// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

/** The car the head unit is in. */
public class VehicleType {
    private String mMake;
    private String mModel;
    private String mModelYear;


    /** The maker, e.g. "Lexus". */
    public String getMake() {
        return mMake;
    }

    /** Sets: the maker, e.g. "Lexus". */
    public void setMake(String make) {
        mMake = make;
    }

    /** The model, as "<model code>.<year>". */
    public String getModel() {
        return mModel;
    }

    /** Sets: the model, as "<model code>.<year>". */
    public void setModel(String model) {
        mModel = model;
    }

    /** Sets: the model year. */
    public void setModelYear(String modelYear) {
        mModelYear = modelYear;
    }
}
