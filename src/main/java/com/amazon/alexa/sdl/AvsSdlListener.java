package com.amazon.alexa.sdl;

import com.amazon.alexa.sdl.data.SdlGpsData;
import com.amazon.alexa.sdl.navigation.LocationData;
import com.smartdevicelink.proxy.rpc.HMICapabilities;
import com.smartdevicelink.proxy.rpc.OnDriverDistraction;

import java.util.Map;

/**
 * Receives what happens on the head unit that the voice client must act on: connection, focus,
 * audio, buttons, speech requests, navigation, GPS and driver distraction.
 */
public interface AvsSdlListener {

    /**
     * The app's status on the head unit changed.
     *
     * @param appStatus the new status.
     */
    void onAppStatusChange(SdlAppStatus appStatus);

    /**
     * The head unit's audio streaming state for this app changed.
     *
     * @param audioStreamingState the new state.
     */
    void onAudioStreamingState(SdlAudioStreamingState audioStreamingState);

    /**
     * The app reached an HMI level above NONE for the first time since it connected or exited.
     */
    void onDeviceConnected();

    /**
     * The head unit disconnected.
     */
    void onDeviceDisconnect();

    /**
     * The head unit reported a driver distraction state.
     *
     * @param onDriverDistraction the notification.
     */
    void onDriverDistraction(OnDriverDistraction onDriverDistraction);

    /**
     * The head unit reported new GPS data.
     *
     * @param sdlGpsData the GPS data.
     */
    void onGpsDataChange(SdlGpsData sdlGpsData);

    /**
     * The head unit's HMI capabilities are known.
     *
     * @param hmiCapabilities the capabilities.
     */
    void onHmiCapabilitiesDataAvailable(HMICapabilities hmiCapabilities);

    /**
     * The user chose a destination on the head unit.
     *
     * @param locationData the destination.
     */
    void onNavigationRequest(LocationData locationData);

    /**
     * A head-unit button asked for a playback command.
     *
     * @param sdlPlaybackCommand the command.
     */
    void onPlaybackCommand(SdlPlaybackCommand sdlPlaybackCommand);

    /**
     * The head unit registered the app and its registration data is cached.
     *
     * @param registrationData the registration data.
     */
    void onRegistrationDataAvailable(RegistrationData registrationData);

    /**
     * The user asked on the head unit to cancel speech recognition.
     */
    void onSpeechRecognitionCancelled();

    /**
     * The user asked on the head unit to talk to the voice service.
     *
     * @param metricsPivots metric pivots describing the vehicle and the invocation source.
     */
    void onSpeechRequested(Map<String, String> metricsPivots);

    /**
     * The user asked on the head unit to stop the current speech output.
     */
    void onSpeechSynthesisCancelled();

    /**
     * The user left the app on the head unit (HMI_NONE).
     */
    void onUserExited();
}
