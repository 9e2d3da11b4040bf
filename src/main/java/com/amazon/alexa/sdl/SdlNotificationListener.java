package com.amazon.alexa.sdl;

import com.smartdevicelink.proxy.rpc.GPSData;
import com.smartdevicelink.proxy.rpc.OnAudioPassThru;
import com.smartdevicelink.proxy.rpc.OnButtonPress;
import com.smartdevicelink.proxy.rpc.OnCommand;
import com.smartdevicelink.proxy.rpc.OnDriverDistraction;
import com.smartdevicelink.proxy.rpc.OnHMIStatus;
import com.smartdevicelink.proxy.rpc.OnPermissionsChange;
import com.smartdevicelink.proxy.rpc.enums.SdlDisconnectedReason;

/**
 * Receives what the head unit tells the app, as passed on by the SDL connection.
 */
public interface SdlNotificationListener {

    /**
     * The app is registered; called by the listener itself on the first HMI status of a
     * connection, never by the connection.
     */
    void onAppRegistered();

    /**
     * The connection to the head unit could not be opened.
     */
    void onConnectionFailed();

    /**
     * The app is ready to use the head unit; called by the listener itself, never by the
     * connection.
     */
    void onConnectionReady();

    /**
     * @param notification a chunk of audio from the head unit's microphone.
     */
    void onAudioRecorded(OnAudioPassThru notification);

    /**
     * @param notification a hard or soft button press.
     */
    void onButtonPressed(OnButtonPress notification);

    /**
     * @param notification a menu entry or voice command was used.
     */
    void onCommandInvoked(OnCommand notification);

    /**
     * The connection to the head unit was lost.
     *
     * @param e what closed it.
     * @param reason why it closed.
     */
    void onDisconnect(Exception e, SdlDisconnectedReason reason);

    /**
     * @param driverDistraction the new driver-distraction state.
     */
    void onDriverDistraction(OnDriverDistraction driverDistraction);

    /**
     * @param gpsData a GPS fix from the car.
     */
    void onGPSData(GPSData gpsData);

    /**
     * @param hmiStatus the app's new HMI level and audio state.
     */
    void onOnHMIStatus(OnHMIStatus hmiStatus);

    /**
     * @param permissionChange the app's new RPC permissions.
     */
    void onPermissionsChange(OnPermissionsChange permissionChange);
}
