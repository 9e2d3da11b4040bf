package com.amazon.alexa.sdl;

import com.amazon.alexa.sdl.data.SdlDisplayFields;
import com.amazon.alexa.sdl.data.SdlGpsData;
import com.amazon.alexa.sdl.data.SdlLayout;
import com.amazon.alexa.sdl.data.SdlSoftButtonType;
import com.amazon.alexa.sdl.navigation.LocationData;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;
import com.smartdevicelink.proxy.rpc.AudioPassThruCapabilities;
import com.smartdevicelink.proxy.rpc.Choice;
import com.smartdevicelink.proxy.rpc.DisplayCapabilities;
import com.smartdevicelink.proxy.rpc.HMICapabilities;
import com.smartdevicelink.proxy.rpc.ListFilesResponse;
import com.smartdevicelink.proxy.rpc.SdlMsgVersion;
import com.smartdevicelink.proxy.rpc.SendLocationResponse;
import com.smartdevicelink.proxy.rpc.VehicleType;

import java.util.List;
import java.util.Set;

/**
 * Turns the app's requests into RPCs to the head unit. Each future completes with the head
 * unit's answer: a successful response gives the value, any other result fails the future.
 */
public interface SdlRequestClient {

    /**
     * What to do depending on whether a file is on the head unit.
     */
    interface FilePresenceBasedTask {
        /**
         * The file is not on the head unit.
         */
        void executeIfMissing();

        /**
         * The file is on the head unit.
         */
        void executeIfPresent();

        /**
         * The head unit's files could not be listed.
         *
         * @param t what went wrong.
         */
        void onError(Throwable t);
    }

    /**
     * @return the car, from the registration; absent before registration.
     */
    Optional<VehicleType> getVehicleType();

    /**
     * @return the head unit's software version, from the registration.
     */
    Optional<String> getSystemSoftwareVersion();

    /**
     * @return the SDL message version, from the registration.
     */
    Optional<SdlMsgVersion> getSdlMsgVersion();

    /**
     * @return the microphone formats of the head unit; empty when unknown.
     */
    List<AudioPassThruCapabilities> getAudioPassThruCapabilities();

    /**
     * @return what the head unit offers (navigation, phone), from the registration.
     */
    Optional<HMICapabilities> getHmiCapabilities();

    /**
     * @return what the head unit's screen can show, from the registration.
     */
    Optional<DisplayCapabilities> getDisplayCapabilities();

    /**
     * Closes the connection to the head unit, if there is one.
     *
     * @throws SdlConnectionException when it can't be closed.
     */
    void closeConnection() throws SdlConnectionException;

    /**
     * @return the names of the app's files on the head unit (ListFiles).
     */
    ListenableFuture<ListFilesResponse> listFiles();

    /**
     * Lists the head unit's files, then runs the task's branch for the named file.
     *
     * @param fileName the file's name.
     * @param task what to run.
     */
    void onFilePresence(String fileName, FilePresenceBasedTask task);

    /**
     * @param image the image to upload (PutFile) under its file id.
     * @return done when uploaded.
     */
    ListenableFuture<Void> uploadImage(SdlImage image);

    /**
     * @param fileName an uploaded file to use as app icon (SetAppIcon).
     * @return done when set.
     */
    ListenableFuture<Void> setAppIcon(String fileName);

    /**
     * @param fileName an uploaded file to use as menu icon (SetGlobalProperties).
     * @return done when set.
     */
    ListenableFuture<Void> setMenuIcon(String fileName);

    /**
     * @param layout the screen layout to switch to (SetDisplayLayout).
     * @return done when switched.
     */
    ListenableFuture<Void> updateLayout(SdlLayout layout);

    /**
     * Shows the present fields; absent ones stay as they are (Show).
     *
     * @param fields the fields.
     * @return done when shown.
     */
    ListenableFuture<Void> updateMainDisplay(SdlDisplayFields fields);

    /**
     * Shows a pop-up (Alert).
     *
     * @param alertText1 line 1.
     * @param alertText2 line 2.
     * @param alertText3 line 3.
     * @param durationMs how long it shows; the head unit's default when absent.
     * @param softButtons its buttons.
     * @return done when shown.
     */
    ListenableFuture<Void> showAlert(String alertText1, Optional<String> alertText2,
            Optional<String> alertText3, Optional<Integer> durationMs,
            Optional<List<SdlSoftButtonType>> softButtons);

    /**
     * Shows a long text (ScrollableMessage).
     *
     * @param text the text.
     * @param softButtons its buttons.
     * @return done when it closes.
     */
    ListenableFuture<Void> setScrollableMessage(String text, List<SdlSoftButtonType> softButtons);

    /**
     * @param buttons hard buttons whose presses the app wants (SubscribeButton).
     * @return done when all are subscribed.
     */
    ListenableFuture<Void> subscribeHardButtons(Set<SdlHardButton> buttons);

    /**
     * @param buttons hard buttons whose presses the app no longer wants (UnsubscribeButton).
     * @return done when all are unsubscribed.
     */
    ListenableFuture<Void> unsubscribeHardButtons(Set<SdlHardButton> buttons);

    /**
     * Adds menu entries (AddCommand) and registers their actions.
     *
     * @param commands the entries.
     * @return done when all are added.
     */
    ListenableFuture<Void> addMenuCommands(Set<SdlMenuCommand> commands);

    /**
     * Removes menu entries (DeleteCommand) and their actions.
     *
     * @param commands the entries.
     * @return done when all are removed.
     */
    ListenableFuture<Void> removeMenuCommands(Set<SdlMenuCommand> commands);

    /**
     * Adds a sub-menu (AddSubMenu) with its entries (AddCommand) and registers their actions.
     *
     * @param menuCommand the sub-menu.
     * @param subMenuCommands its entries.
     * @return done when all are added.
     */
    ListenableFuture<Void> addSubMenu(SdlMenuCommand menuCommand, List<SdlMenuCommand> subMenuCommands);

    /**
     * Removes a sub-menu with its entries (DeleteSubMenu) and their actions.
     *
     * @param menuCommand the sub-menu.
     * @param subMenuCommands its entries.
     * @return done when removed.
     */
    ListenableFuture<Void> deleteSubMenu(SdlMenuCommand menuCommand, List<SdlMenuCommand> subMenuCommands);

    /**
     * Adds a voice-only command (AddCommand with voice phrases).
     *
     * @param id the command id.
     * @param vrPhrases the phrases.
     * @return done when added.
     */
    ListenableFuture<Void> addVoiceCommand(SdlNotificationId id, List<String> vrPhrases);

    /**
     * Sends a destination to the car's navigation (SendLocation).
     *
     * @param locationData the destination.
     * @return the head unit's answer.
     */
    ListenableFuture<SendLocationResponse> startNavigation(LocationData locationData);

    /**
     * Has the car's phone call a number (DialNumber).
     *
     * @param phoneNumber the number.
     * @return done when the call is placed.
     */
    ListenableFuture<Void> startNativeCalling(String phoneNumber);

    /**
     * @return the car's current GPS fix (GetVehicleData).
     */
    ListenableFuture<SdlGpsData> getCurrentGps();

    /**
     * Asks for GPS changes (SubscribeVehicleData); they come as OnVehicleData.
     *
     * @return done when subscribed.
     */
    ListenableFuture<Void> subscribeForGpsChanges();

    /**
     * Runs the media clock (SetMediaClockTimer).
     *
     * @param positionMs where the track is.
     * @param durationMs the track's length, when known.
     * @return done when set.
     */
    ListenableFuture<Void> startMediaClock(long positionMs, Optional<Long> durationMs);

    /**
     * Pauses the media clock (SetMediaClockTimer).
     *
     * @return done when set.
     */
    ListenableFuture<Void> pauseMediaClock();

    /**
     * Creates a choice set (CreateInteractionChoiceSet).
     *
     * @param choiceSetId the set's id.
     * @param choices its choices, each with its own id.
     * @return done when created.
     */
    ListenableFuture<Void> createChoiceSet(int choiceSetId, List<Choice> choices);

    /**
     * Lets the driver pick from a choice set (PerformInteraction).
     *
     * @param title the title.
     * @param choiceSetId the set offered.
     * @return the id of the choice picked.
     */
    ListenableFuture<Integer> performInteraction(String title, int choiceSetId);

    /**
     * Starts passing the head unit's microphone to the app (PerformAudioPassThru); the audio
     * comes as OnAudioPassThru.
     *
     * @param samplingRate the sampling rate in Hz.
     * @param bitsPerSample the bits per sample.
     * @return done when the pass-through ends.
     */
    ListenableFuture<Void> performAudioPassThru(int samplingRate, int bitsPerSample);

    /**
     * Ends the running pass-through (EndAudioPassThru).
     *
     * @return done when ended.
     */
    ListenableFuture<Void> endAudioPassThru();
}
