// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.rpc.listeners.OnRPCResponseListener;

/** A request from the app to the head unit, answered by one response with the same correlation id. */
public abstract class RPCRequest extends RPCMessage {
    private Integer mCorrelationID;
    private OnRPCResponseListener mOnRPCResponseListener;

    protected RPCRequest(FunctionID functionID) {
        super(functionID);
    }

    /** The id that the response carries back; null until the request is sent. */
    public Integer getCorrelationID() {
        return mCorrelationID;
    }

    /** Sets the id that the response will carry. */
    public void setCorrelationID(Integer correlationID) {
        mCorrelationID = correlationID;
    }

    /** The listener that receives this request's response, or null. */
    public OnRPCResponseListener getOnRPCResponseListener() {
        return mOnRPCResponseListener;
    }

    /** Sets the listener that receives this request's response. */
    public void setOnRPCResponseListener(OnRPCResponseListener listener) {
        mOnRPCResponseListener = listener;
    }
}
