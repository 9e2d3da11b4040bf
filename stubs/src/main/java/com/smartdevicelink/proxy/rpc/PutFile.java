// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCRequest;

/** Uploads a file (an image) to the head unit. */
public class PutFile extends RPCRequest {
    private String mSdlFileName;
    private Boolean mPersistentFile;
    private byte[] mBulkData;

    /** An empty request; set its parameters before sending. */
    public PutFile() {
        super(FunctionID.PUT_FILE);
    }

    /** The name it is stored under. */
    public String getSdlFileName() {
        return mSdlFileName;
    }

    /** Sets: the name it is stored under. */
    public void setSdlFileName(String sdlFileName) {
        mSdlFileName = sdlFileName;
    }

    /** Whether it outlives the connection. */
    public Boolean getPersistentFile() {
        return mPersistentFile;
    }

    /** Sets: whether it outlives the connection. */
    public void setPersistentFile(Boolean persistentFile) {
        mPersistentFile = persistentFile;
    }

    /** The file's bytes. */
    public byte[] getBulkData() {
        return mBulkData;
    }

    /** Sets: the file's bytes. */
    public void setBulkData(byte[] bulkData) {
        mBulkData = bulkData;
    }
}
