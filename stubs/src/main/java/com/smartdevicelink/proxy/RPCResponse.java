// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.rpc.enums.Result;

/** The head unit's answer to one request. */
public class RPCResponse extends RPCMessage {
    private Integer mCorrelationID;
    private Result mResultCode;
    private String mInfo;

    /** A response to the given RPC; the success flag follows the result code. */
    public RPCResponse(FunctionID functionID) {
        super(functionID);
    }

    /** The correlation id of the request this answers. */
    public Integer getCorrelationID() {
        return mCorrelationID;
    }

    /** Sets the correlation id of the request this answers. */
    public void setCorrelationID(Integer correlationID) {
        mCorrelationID = correlationID;
    }

    /** True when the result code is SUCCESS. */
    public Boolean getSuccess() {
        return Result.SUCCESS.equals(mResultCode);
    }

    /** The result of the request. */
    public Result getResultCode() {
        return mResultCode;
    }

    /** Sets the result of the request. */
    public void setResultCode(Result resultCode) {
        mResultCode = resultCode;
    }

    /** Free text about the result, or null. */
    public String getInfo() {
        return mInfo;
    }

    /** Sets free text about the result. */
    public void setInfo(String info) {
        mInfo = info;
    }
}
