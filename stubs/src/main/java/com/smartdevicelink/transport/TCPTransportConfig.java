// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.transport;

/** Reaches a head unit (or an emulator) over TCP; used in development. */
public class TCPTransportConfig extends BaseTransportConfig {
    private final int mPort;
    private final String mIpAddress;
    private final boolean mAutoReconnect;

    /** A TCP transport to ipAddress:port, reconnecting after a loss when autoReconnect is set. */
    public TCPTransportConfig(int port, String ipAddress, boolean autoReconnect) {
        mPort = port;
        mIpAddress = ipAddress;
        mAutoReconnect = autoReconnect;
    }

    @Override
    public String toString() {
        return "TCP(" + mIpAddress + ":" + mPort + (mAutoReconnect ? ", reconnecting" : "") + ")";
    }
}
