// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCRequest;
import java.util.List;

/** Shows a long text the driver can scroll. */
public class ScrollableMessage extends RPCRequest {
    private String mScrollableMessageBody;
    private List<SoftButton> mSoftButtons;

    /** An empty request; set its parameters before sending. */
    public ScrollableMessage() {
        super(FunctionID.SCROLLABLE_MESSAGE);
    }

    /** The text. */
    public String getScrollableMessageBody() {
        return mScrollableMessageBody;
    }

    /** Sets: the text. */
    public void setScrollableMessageBody(String scrollableMessageBody) {
        mScrollableMessageBody = scrollableMessageBody;
    }

    /** Its buttons. */
    public List<SoftButton> getSoftButtons() {
        return mSoftButtons;
    }

    /** Sets: its buttons. */
    public void setSoftButtons(List<SoftButton> softButtons) {
        mSoftButtons = softButtons;
    }
}
