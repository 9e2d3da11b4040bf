// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCResponse;
import java.util.List;

/** The names of the app's files on the head unit. */
public class ListFilesResponse extends RPCResponse {
    private List<String> mFilenames;

    /** An empty response; the head unit fills it. */
    public ListFilesResponse() {
        super(FunctionID.LIST_FILES);
    }

    /** The file names, or null. */
    public List<String> getFilenames() {
        return mFilenames;
    }

    /** Sets: the file names, or null. */
    public void setFilenames(List<String> filenames) {
        mFilenames = filenames;
    }
}
