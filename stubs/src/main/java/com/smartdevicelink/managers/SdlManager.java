// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.smartdevicelink.managers.lockscreen.LockScreenConfig;
import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCNotification;
import com.smartdevicelink.proxy.RPCRequest;
import com.smartdevicelink.proxy.RPCResponse;
import com.smartdevicelink.proxy.rpc.RegisterAppInterface;
import com.smartdevicelink.proxy.rpc.RegisterAppInterfaceResponse;
import com.smartdevicelink.proxy.rpc.enums.AppHMIType;
import com.smartdevicelink.proxy.rpc.enums.Result;
import com.smartdevicelink.proxy.rpc.enums.SdlDisconnectedReason;
import com.smartdevicelink.proxy.rpc.listeners.OnRPCNotificationListener;
import com.smartdevicelink.proxy.rpc.listeners.OnRPCResponseListener;
import com.smartdevicelink.transport.BaseTransportConfig;
import com.smartdevicelink.util.DebugTool;
import com.smartdevicelink.util.SystemInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import standin.headunit.HeadUnit;

/**
 * The app's connection to the head unit. {@link #start()} connects to the head unit (here always
 * the in-process stand-in, whatever the transport config says) and registers the app; requests go
 * out with {@link #sendRPC}, and each response goes to its request's listener. Notifications go to
 * the listeners given to the builder. Every callback is delivered on the main looper, later than
 * the call that caused it, as over a real connection.
 */
public class SdlManager {
    private static final String TAG = SdlManager.class.getSimpleName();

    /** Told when the connection to the head unit fails to open or is lost. */
    public interface ConnectionListener {
        /** Registration failed; the manager never started. */
        void onConnectionFailed(Exception e);

        /** The head unit went away after the manager had started. */
        void onConnectionLost(SdlDisconnectedReason reason, Exception e);
    }

    private final String mAppId;
    private final String mAppName;
    private final SdlManagerListener mListener;
    private final Vector<AppHMIType> mAppTypes;
    private final LockScreenConfig mLockScreenConfig;
    private final BaseTransportConfig mTransport;
    private final Map<FunctionID, OnRPCNotificationListener> mNotificationListeners;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger mNextCorrelationId = new AtomicInteger(1);
    private final Map<Integer, RPCRequest> mPendingRequests = new HashMap<>();
    private final HeadUnit.AppLink mLink = new Link();

    private volatile ConnectionListener mConnectionListener;
    private volatile RegisterAppInterfaceResponse mRegisterAppInterfaceResponse;
    private volatile boolean mAttached;
    private volatile boolean mDestroyed;

    private SdlManager(Builder builder) {
        mAppId = builder.mAppId;
        mAppName = builder.mAppName;
        mListener = builder.mListener;
        mAppTypes = builder.mAppTypes;
        mLockScreenConfig = builder.mLockScreenConfig;
        mTransport = builder.mTransport;
        mNotificationListeners = builder.mNotificationListeners;
    }

    /** Builds an SdlManager. */
    public static class Builder {
        private final String mAppId;
        private final String mAppName;
        private final SdlManagerListener mListener;
        private Vector<AppHMIType> mAppTypes = new Vector<>();
        private LockScreenConfig mLockScreenConfig = new LockScreenConfig();
        private BaseTransportConfig mTransport;
        private Map<FunctionID, OnRPCNotificationListener> mNotificationListeners = new HashMap<>();

        /** A builder for the app with the given SDL id and name, reporting to listener. */
        public Builder(Context context, String appId, String appName, SdlManagerListener listener) {
            mAppId = appId;
            mAppName = appName;
            mListener = listener;
        }

        /** Sets the app's kinds, sent at registration. */
        public Builder setAppTypes(Vector<AppHMIType> appTypes) {
            mAppTypes = appTypes;
            return this;
        }

        /** Sets how the library's lock screen shows. */
        public Builder setLockScreenConfig(LockScreenConfig lockScreenConfig) {
            mLockScreenConfig = lockScreenConfig;
            return this;
        }

        /** Sets how the head unit is reached. */
        public Builder setTransportType(BaseTransportConfig transport) {
            mTransport = transport;
            return this;
        }

        /** Sets the listener of each kind of notification. */
        public Builder setRPCNotificationListeners(Map<FunctionID, OnRPCNotificationListener> listeners) {
            mNotificationListeners = new HashMap<>(listeners);
            return this;
        }

        /** The manager; it connects on {@link SdlManager#start()}. */
        public SdlManager build() {
            return new SdlManager(this);
        }
    }

    /** Sets who is told when the connection fails or is lost. */
    public void setConnectionListener(ConnectionListener connectionListener) {
        mConnectionListener = connectionListener;
    }

    /**
     * Connects to the head unit and registers the app. On success the registration response is
     * kept, onSystemInfoReceived is asked, and onStart follows.
     */
    public void start() {
        Log.d(TAG, "start " + mAppName + " over " + mTransport);
        mDestroyed = false;
        mAttached = true;
        HeadUnit.getInstance().attach(mLink);
        RegisterAppInterface registration = new RegisterAppInterface();
        registration.setAppName(mAppName);
        registration.setAppID(mAppId);
        registration.setAppHMIType(mAppTypes);
        registration.setOnRPCResponseListener(new OnRPCResponseListener() {
            @Override
            public void onResponse(int correlationId, RPCResponse response) {
                onRegistered(response);
            }
        });
        sendRPC(registration);
    }

    private void onRegistered(RPCResponse response) {
        if (!response.getSuccess()) {
            Exception e = new IllegalStateException("Registration refused: " + response.getResultCode());
            detach();
            mListener.onError("RegisterAppInterface failed", e);
            ConnectionListener connectionListener = mConnectionListener;
            if (connectionListener != null) {
                connectionListener.onConnectionFailed(e);
            }
            return;
        }
        RegisterAppInterfaceResponse registration = (RegisterAppInterfaceResponse) response;
        mRegisterAppInterfaceResponse = registration;
        SystemInfo systemInfo = new SystemInfo(registration.getVehicleType());
        if (!mListener.onSystemInfoReceived(systemInfo)) {
            dispose();
            return;
        }
        mListener.onStart();
    }

    /** Closes the connection; onDestroy follows. Later requests fail. */
    public void dispose() {
        detach();
        if (mDestroyed) {
            return;
        }
        mDestroyed = true;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onDestroy();
            }
        });
    }

    private void detach() {
        if (mAttached) {
            mAttached = false;
            HeadUnit.getInstance().detach(mLink);
        }
        failPendingRequests();
    }

    /**
     * Sends a request; its listener gets the response. Without a connection the response is a
     * GENERIC_ERROR.
     */
    public void sendRPC(RPCRequest request) {
        int correlationId = mNextCorrelationId.getAndIncrement();
        request.setCorrelationID(correlationId);
        synchronized (mPendingRequests) {
            mPendingRequests.put(correlationId, request);
        }
        if (DebugTool.isDebugEnabled()) {
            Log.d(TAG, "Sending " + request + " #" + correlationId);
        }
        if (mAttached) {
            HeadUnit.getInstance().onRequest(mLink, request);
        } else {
            RPCResponse response = new RPCResponse(request.getFunctionID());
            response.setCorrelationID(correlationId);
            response.setResultCode(Result.GENERIC_ERROR);
            response.setInfo("Not connected");
            deliverResponse(response);
        }
    }

    /** The head unit's answer to the registration, or null before the app is registered. */
    public RegisterAppInterfaceResponse getRegisterAppInterfaceResponse() {
        return mRegisterAppInterfaceResponse;
    }

    private void failPendingRequests() {
        Map<Integer, RPCRequest> pending;
        synchronized (mPendingRequests) {
            pending = new HashMap<>(mPendingRequests);
        }
        for (Map.Entry<Integer, RPCRequest> entry : pending.entrySet()) {
            RPCResponse response = new RPCResponse(entry.getValue().getFunctionID());
            response.setCorrelationID(entry.getKey());
            response.setResultCode(Result.ABORTED);
            response.setInfo("Connection closed");
            deliverResponse(response);
        }
    }

    private void deliverResponse(final RPCResponse response) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                RPCRequest request;
                synchronized (mPendingRequests) {
                    request = mPendingRequests.remove(response.getCorrelationID());
                }
                // A request answered twice (by the head unit and by a closing connection) is
                // answered once.
                OnRPCResponseListener listener =
                        request == null ? null : request.getOnRPCResponseListener();
                if (listener != null) {
                    listener.onResponse(response.getCorrelationID(), response);
                }
            }
        });
    }

    /** The manager's end of the link to the head unit stand-in. */
    private class Link implements HeadUnit.AppLink {
        @Override
        public void onResponse(RPCResponse response) {
            deliverResponse(response);
        }

        @Override
        public void onNotification(final RPCNotification notification) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    OnRPCNotificationListener listener =
                            mNotificationListeners.get(notification.getFunctionID());
                    if (listener != null && !mDestroyed) {
                        listener.onNotified(notification);
                    }
                }
            });
        }

        @Override
        public void onTransportClosed() {
            mAttached = false;
            failPendingRequests();
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mDestroyed) {
                        return;
                    }
                    mDestroyed = true;
                    ConnectionListener connectionListener = mConnectionListener;
                    if (connectionListener != null) {
                        connectionListener.onConnectionLost(
                                SdlDisconnectedReason.TRANSPORT_DISCONNECT,
                                new IllegalStateException("Head unit disconnected"));
                    }
                    mListener.onDestroy();
                }
            });
        }
    }
}
