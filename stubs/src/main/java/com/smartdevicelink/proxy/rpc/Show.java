// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCRequest;
import java.util.List;

/** Updates the fields of the main screen; null fields stay as they are. */
public class Show extends RPCRequest {
    private String mMainField1;
    private String mMainField2;
    private String mMainField3;
    private String mMainField4;
    private String mMediaTrack;
    private Image mGraphic;
    private List<SoftButton> mSoftButtons;

    /** An empty request; set its parameters before sending. */
    public Show() {
        super(FunctionID.SHOW);
    }

    /** Text line 1. */
    public String getMainField1() {
        return mMainField1;
    }

    /** Sets: text line 1. */
    public void setMainField1(String mainField1) {
        mMainField1 = mainField1;
    }

    /** Text line 2. */
    public String getMainField2() {
        return mMainField2;
    }

    /** Sets: text line 2. */
    public void setMainField2(String mainField2) {
        mMainField2 = mainField2;
    }

    /** Text line 3. */
    public String getMainField3() {
        return mMainField3;
    }

    /** Sets: text line 3. */
    public void setMainField3(String mainField3) {
        mMainField3 = mainField3;
    }

    /** Text line 4. */
    public String getMainField4() {
        return mMainField4;
    }

    /** Sets: text line 4. */
    public void setMainField4(String mainField4) {
        mMainField4 = mainField4;
    }

    /** The media track line. */
    public String getMediaTrack() {
        return mMediaTrack;
    }

    /** Sets: the media track line. */
    public void setMediaTrack(String mediaTrack) {
        mMediaTrack = mediaTrack;
    }

    /** The main graphic. */
    public Image getGraphic() {
        return mGraphic;
    }

    /** Sets: the main graphic. */
    public void setGraphic(Image graphic) {
        mGraphic = graphic;
    }

    /** The soft buttons. */
    public List<SoftButton> getSoftButtons() {
        return mSoftButtons;
    }

    /** Sets: the soft buttons. */
    public void setSoftButtons(List<SoftButton> softButtons) {
        mSoftButtons = softButtons;
    }
}
