package com.amazon.alexa.sdl;

import com.google.common.base.Preconditions;

/**
 * What the app registers with on the head unit: the string resources of its SDL name and id, and
 * the TCP address used when the head unit is reached over TCP instead of Bluetooth.
 */
public class SdlAppConfig {
    private static final String TAG = SdlAppConfig.class.getSimpleName();

    private final int mApplicationNameResourceId;
    private final int mApplicationIdResourceId;
    private final RemoteAppConfig mRemoteAppConfig;

    /**
     * @param applicationNameResourceId string resource of the app name the head unit shows
     * @param applicationIdResourceId string resource of the SDL app id
     * @param remoteAppConfig where the TCP transport connects to
     */
    public SdlAppConfig(int applicationNameResourceId, int applicationIdResourceId,
                        RemoteAppConfig remoteAppConfig) {
        mApplicationNameResourceId = applicationNameResourceId;
        mApplicationIdResourceId = applicationIdResourceId;
        mRemoteAppConfig = Preconditions.checkNotNull(remoteAppConfig);
    }

    /** @return the string resource of the app name the head unit shows */
    public int getApplicationNameResourceId() {
        return mApplicationNameResourceId;
    }

    /** @return the string resource of the SDL app id */
    public int getApplicationIdResourceId() {
        return mApplicationIdResourceId;
    }

    /** @return where the TCP transport connects to */
    public RemoteAppConfig getRemoteAppConfig() {
        return mRemoteAppConfig;
    }

    /**
     * The address and port of a head unit reached over TCP.
     */
    public static class RemoteAppConfig {
        private final String mTcpIPAddress;
        private final int mTcpPort;

        /**
         * @param tcpIPAddress the head unit's IP address
         * @param tcpPort the head unit's TCP port
         */
        public RemoteAppConfig(String tcpIPAddress, int tcpPort) {
            mTcpIPAddress = Preconditions.checkNotNull(tcpIPAddress);
            mTcpPort = tcpPort;
        }

        /** @return the head unit's IP address */
        public String getTcpIPAddress() {
            return mTcpIPAddress;
        }

        /** @return the head unit's TCP port */
        public int getTcpPort() {
            return mTcpPort;
        }
    }
}
