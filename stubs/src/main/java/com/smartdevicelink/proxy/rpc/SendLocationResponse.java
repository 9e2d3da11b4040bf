// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCResponse;

/** The answer to SendLocation. */
public class SendLocationResponse extends RPCResponse {
    /** An empty response; the head unit fills it. */
    public SendLocationResponse() {
        super(FunctionID.SEND_LOCATION);
    }
}
