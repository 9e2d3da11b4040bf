/*
 * Carries the app's traffic with an SDL head unit through an SdlManager held as an optional field.
 * Requests are built from the app's own types into SDL RPCs and pass through one private send
 * method. That method ties each request to a SettableFuture, which the response listener
 * completes, and turns unsuccessful results into SdlConnectionException. Incoming notifications go
 * through a map of Forwarders, and connection failure or loss goes through a connection listener.
 * Both hand events to the optional SdlNotificationListener, read at the time each event arrives.
 * Menu requests register and unregister their actions in the shared CommandActionRegistry.
 * setSdlManager must be called before requests can succeed, and closeConnection clears the manager
 * again.
 */
package com.amazon.alexa.sdl.connection;

import android.util.Log;

import com.amazon.alexa.sdl.CommandActionRegistry;
import com.amazon.alexa.sdl.SdlConnectionException;
import com.amazon.alexa.sdl.SdlHardButton;
import com.amazon.alexa.sdl.SdlImage;
import com.amazon.alexa.sdl.SdlMenuCommand;
import com.amazon.alexa.sdl.SdlNotificationId;
import com.amazon.alexa.sdl.SdlNotificationListener;
import com.amazon.alexa.sdl.SdlRequestClient;
import com.amazon.alexa.sdl.data.SdlDisplayFields;
import com.amazon.alexa.sdl.data.SdlFileId;
import com.amazon.alexa.sdl.data.SdlGpsData;
import com.amazon.alexa.sdl.data.SdlLayout;
import com.amazon.alexa.sdl.data.SdlSoftButtonType;
import com.amazon.alexa.sdl.navigation.LocationData;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.smartdevicelink.managers.SdlManager;
import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCNotification;
import com.smartdevicelink.proxy.RPCRequest;
import com.smartdevicelink.proxy.RPCResponse;
import com.smartdevicelink.proxy.rpc.AddCommand;
import com.smartdevicelink.proxy.rpc.AddSubMenu;
import com.smartdevicelink.proxy.rpc.Alert;
import com.smartdevicelink.proxy.rpc.AudioPassThruCapabilities;
import com.smartdevicelink.proxy.rpc.Choice;
import com.smartdevicelink.proxy.rpc.CreateInteractionChoiceSet;
import com.smartdevicelink.proxy.rpc.DeleteCommand;
import com.smartdevicelink.proxy.rpc.DeleteSubMenu;
import com.smartdevicelink.proxy.rpc.DialNumber;
import com.smartdevicelink.proxy.rpc.DisplayCapabilities;
import com.smartdevicelink.proxy.rpc.EndAudioPassThru;
import com.smartdevicelink.proxy.rpc.GetVehicleData;
import com.smartdevicelink.proxy.rpc.GetVehicleDataResponse;
import com.smartdevicelink.proxy.rpc.HMICapabilities;
import com.smartdevicelink.proxy.rpc.Image;
import com.smartdevicelink.proxy.rpc.ListFiles;
import com.smartdevicelink.proxy.rpc.ListFilesResponse;
import com.smartdevicelink.proxy.rpc.MenuParams;
import com.smartdevicelink.proxy.rpc.OnAudioPassThru;
import com.smartdevicelink.proxy.rpc.OnButtonPress;
import com.smartdevicelink.proxy.rpc.OnCommand;
import com.smartdevicelink.proxy.rpc.OnDriverDistraction;
import com.smartdevicelink.proxy.rpc.OnHMIStatus;
import com.smartdevicelink.proxy.rpc.OnPermissionsChange;
import com.smartdevicelink.proxy.rpc.OnVehicleData;
import com.smartdevicelink.proxy.rpc.PerformAudioPassThru;
import com.smartdevicelink.proxy.rpc.PerformInteraction;
import com.smartdevicelink.proxy.rpc.PerformInteractionResponse;
import com.smartdevicelink.proxy.rpc.PutFile;
import com.smartdevicelink.proxy.rpc.RegisterAppInterfaceResponse;
import com.smartdevicelink.proxy.rpc.ScrollableMessage;
import com.smartdevicelink.proxy.rpc.SdlMsgVersion;
import com.smartdevicelink.proxy.rpc.SendLocation;
import com.smartdevicelink.proxy.rpc.SendLocationResponse;
import com.smartdevicelink.proxy.rpc.SetAppIcon;
import com.smartdevicelink.proxy.rpc.SetDisplayLayout;
import com.smartdevicelink.proxy.rpc.SetGlobalProperties;
import com.smartdevicelink.proxy.rpc.SetMediaClockTimer;
import com.smartdevicelink.proxy.rpc.Show;
import com.smartdevicelink.proxy.rpc.SoftButton;
import com.smartdevicelink.proxy.rpc.StartTime;
import com.smartdevicelink.proxy.rpc.SubscribeButton;
import com.smartdevicelink.proxy.rpc.SubscribeVehicleData;
import com.smartdevicelink.proxy.rpc.UnsubscribeButton;
import com.smartdevicelink.proxy.rpc.VehicleType;
import com.smartdevicelink.proxy.rpc.enums.SdlDisconnectedReason;
import com.smartdevicelink.proxy.rpc.enums.UpdateMode;
import com.smartdevicelink.proxy.rpc.listeners.OnRPCNotificationListener;
import com.smartdevicelink.proxy.rpc.listeners.OnRPCResponseListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The app's SDL connection: sends the app's requests through the SdlManager and passes the head
 * unit's notifications and connection changes to the {@link SdlNotificationListener}.
 */
public class SdlConnection implements SdlRequestClient {
    private static final String TAG = SdlConnection.class.getSimpleName();

    /**
     * Maps any result to null, so that futures typed Void complete with null once the response
     * arrives. It keeps no state, so one instance serves every request.
     */
    private static final Function<Object, Void> TO_VOID = new Function<Object, Void>() {
        @Override
        public Void apply(Object input) {
            return null;
        }
    };

    private final CommandActionRegistry mCommandActionRegistry;
    /**
     * Absent until setSdlManager and again after closeConnection. While it is absent, send returns
     * an already-failed future instead of sending.
     */
    private Optional<SdlManager> mSdlManager = Optional.absent();
    /**
     * While this is absent, notifications and connection events are dropped, because each
     * forwarder checks it when the event arrives.
     */
    private Optional<SdlNotificationListener> mNotificationListener = Optional.absent();

    /**
     * @param commandActionRegistry where the actions of the menu entries sent are registered; the
     *         same instance the application manager runs them from.
     */
    public SdlConnection(CommandActionRegistry commandActionRegistry) {
        mCommandActionRegistry = Preconditions.checkNotNull(commandActionRegistry);
    }

    /**
     * @param listener receives the head unit's notifications and the connection's loss.
     */
    public void setSdlNotificationListener(SdlNotificationListener listener) {
        // Optional.of rejects null with a NullPointerException, so this listener cannot be cleared
        // by passing null.
        mNotificationListener = Optional.of(listener);
    }

    /**
     * Uses the given manager for every later request and follows its connection.
     *
     * @param sdlManager the manager, before it is started.
     */
    public void setSdlManager(SdlManager sdlManager) {
        mSdlManager = Optional.of(sdlManager);
        // Both callbacks reach the notification listener only if one is set. A failed connection
        // passes no details on, while a lost connection passes the exception and the disconnect
        // reason.
        sdlManager.setConnectionListener(new SdlManager.ConnectionListener() {
            @Override
            public void onConnectionFailed(Exception e) {
                Log.w(TAG, "Connection failed", e);
                if (mNotificationListener.isPresent()) {
                    mNotificationListener.get().onConnectionFailed();
                }
            }

            @Override
            public void onConnectionLost(SdlDisconnectedReason reason, Exception e) {
                Log.i(TAG, "Connection lost: " + reason);
                if (mNotificationListener.isPresent()) {
                    mNotificationListener.get().onDisconnect(e, reason);
                }
            }
        });
    }

    /**
     * @return the listeners of the notifications the app handles, for the SdlManager's builder.
     */
    public Map<FunctionID, OnRPCNotificationListener> buildNotificationListenerMap() {
        // Covers seven notification kinds; any other kind gets no listener from this map. The map
        // can be built before a listener is set, because each Forwarder looks up the listener only
        // when a notification arrives.
        Map<FunctionID, OnRPCNotificationListener> listeners = new HashMap<>();
        listeners.put(FunctionID.ON_HMI_STATUS, new Forwarder() {
            @Override
            void forward(SdlNotificationListener listener, RPCNotification notification) {
                // Each forward casts to the class matching the FunctionID key it is stored under,
                // so a key and its cast must be changed together.
                listener.onOnHMIStatus((OnHMIStatus) notification);
            }
        });
        listeners.put(FunctionID.ON_BUTTON_PRESS, new Forwarder() {
            @Override
            void forward(SdlNotificationListener listener, RPCNotification notification) {
                listener.onButtonPressed((OnButtonPress) notification);
            }
        });
        listeners.put(FunctionID.ON_COMMAND, new Forwarder() {
            @Override
            void forward(SdlNotificationListener listener, RPCNotification notification) {
                listener.onCommandInvoked((OnCommand) notification);
            }
        });
        listeners.put(FunctionID.ON_AUDIO_PASS_THRU, new Forwarder() {
            @Override
            void forward(SdlNotificationListener listener, RPCNotification notification) {
                listener.onAudioRecorded((OnAudioPassThru) notification);
            }
        });
        listeners.put(FunctionID.ON_DRIVER_DISTRACTION, new Forwarder() {
            @Override
            void forward(SdlNotificationListener listener, RPCNotification notification) {
                listener.onDriverDistraction((OnDriverDistraction) notification);
            }
        });
        listeners.put(FunctionID.ON_PERMISSIONS_CHANGE, new Forwarder() {
            @Override
            void forward(SdlNotificationListener listener, RPCNotification notification) {
                listener.onPermissionsChange((OnPermissionsChange) notification);
            }
        });
        listeners.put(FunctionID.ON_VEHICLE_DATA, new Forwarder() {
            @Override
            void forward(SdlNotificationListener listener, RPCNotification notification) {
                // Only GPS data is passed on. A vehicle-data notification carrying no GPS block is
                // ignored.
                OnVehicleData vehicleData = (OnVehicleData) notification;
                if (vehicleData.getGps() != null) {
                    listener.onGPSData(vehicleData.getGps());
                }
            }
        });
        return listeners;
    }

    /**
     * Passes one kind of notification to the listener, when one is set.
     */
    private abstract class Forwarder extends OnRPCNotificationListener {
        @Override
        public void onNotified(RPCNotification notification) {
            // Read at each notification, so a listener set later receives all notifications from
            // then on.
            if (mNotificationListener.isPresent()) {
                forward(mNotificationListener.get(), notification);
            }
        }

        abstract void forward(SdlNotificationListener listener, RPCNotification notification);
    }

    // ------------------------------------------------------------------ registration

    private Optional<RegisterAppInterfaceResponse> getRegistration() {
        // Absent when there is no manager or when the manager returns no registration response.
        if (!mSdlManager.isPresent()) {
            return Optional.absent();
        }
        return Optional.fromNullable(mSdlManager.get().getRegisterAppInterfaceResponse());
    }

    @Override
    public Optional<VehicleType> getVehicleType() {
        // The registration response is fetched twice here. A field missing from the response also
        // yields absent, through fromNullable.
        return getRegistration().isPresent()
                ? Optional.fromNullable(getRegistration().get().getVehicleType())
                : Optional.<VehicleType>absent();
    }

    @Override
    public Optional<String> getSystemSoftwareVersion() {
        return getRegistration().isPresent()
                ? Optional.fromNullable(getRegistration().get().getSystemSoftwareVersion())
                : Optional.<String>absent();
    }

    @Override
    public Optional<SdlMsgVersion> getSdlMsgVersion() {
        return getRegistration().isPresent()
                ? Optional.fromNullable(getRegistration().get().getSdlMsgVersion())
                : Optional.<SdlMsgVersion>absent();
    }

    @Override
    public List<AudioPassThruCapabilities> getAudioPassThruCapabilities() {
        // A missing capability list becomes an empty list, so callers can iterate without a null
        // check.
        if (getRegistration().isPresent()
                && getRegistration().get().getAudioPassThruCapabilities() != null) {
            return getRegistration().get().getAudioPassThruCapabilities();
        }
        return Collections.emptyList();
    }

    @Override
    public Optional<HMICapabilities> getHmiCapabilities() {
        return getRegistration().isPresent()
                ? Optional.fromNullable(getRegistration().get().getHmiCapabilities())
                : Optional.<HMICapabilities>absent();
    }

    @Override
    public Optional<DisplayCapabilities> getDisplayCapabilities() {
        return getRegistration().isPresent()
                ? Optional.fromNullable(getRegistration().get().getDisplayCapabilities())
                : Optional.<DisplayCapabilities>absent();
    }

    @Override
    public void closeConnection() throws SdlConnectionException {
        if (mSdlManager.isPresent()) {
            SdlManager sdlManager = mSdlManager.get();
            // The field is cleared before dispose. A second call then does nothing, and any later
            // request fails in send instead of reaching a disposed manager.
            mSdlManager = Optional.absent();
            sdlManager.dispose();
        }
    }

    // ------------------------------------------------------------------ sending

    /**
     * Sends a request; the future gets its response when successful, or else an exception.
     */
    private ListenableFuture<RPCResponse> send(final RPCRequest request) {
        // Completes with the response on success, or fails with SdlConnectionException if there is
        // no manager or the head unit reports failure.
        final SettableFuture<RPCResponse> future = SettableFuture.create();
        if (!mSdlManager.isPresent()) {
            // Nothing is sent here. Callers that add callbacks see them run at once on their own
            // thread.
            future.setException(new SdlConnectionException(
                    "No connection for " + request.getFunctionID()));
            return future;
        }
        // The response listener is attached before sendRPC, so the request already carries it when
        // it goes out.
        request.setOnRPCResponseListener(new OnRPCResponseListener() {
            @Override
            public void onResponse(int correlationId, RPCResponse response) {
                if (response.getSuccess()) {
                    future.set(response);
                } else {
                    // The message joins the function, result code and info. For example, a refused
                    // Show gives "SHOW failed:" followed by the result code and the info text,
                    // which is "null" when the head unit sent none.
                    future.setException(new SdlConnectionException(request.getFunctionID()
                            + " failed: " + response.getResultCode() + " " + response.getInfo()));
                }
            }
        });
        mSdlManager.get().sendRPC(request);
        return future;
    }

    private ListenableFuture<Void> sendForVoid(RPCRequest request) {
        // The direct executor runs the mapping on whichever thread completes the response future.
        return Futures.transform(send(request), TO_VOID, MoreExecutors.directExecutor());
    }

    /**
     * All requests are sent at once, with no wait between them. allAsList fails as soon as any one
     * fails, and succeeds only when all succeed. An empty collection succeeds at once.
     */
    private ListenableFuture<Void> sendAllForVoid(Collection<RPCRequest> requests) {
        List<ListenableFuture<RPCResponse>> futures = new ArrayList<>();
        for (RPCRequest request : requests) {
            futures.add(send(request));
        }
        return Futures.transform(Futures.allAsList(futures), TO_VOID, MoreExecutors.directExecutor());
    }

    // ------------------------------------------------------------------ files

    @Override
    public ListenableFuture<ListFilesResponse> listFiles() {
        // The cast holds because a ListFiles request is answered with a ListFilesResponse.
        return Futures.transform(send(new ListFiles()), new Function<RPCResponse, ListFilesResponse>() {
            @Override
            public ListFilesResponse apply(RPCResponse response) {
                return (ListFilesResponse) response;
            }
        }, MoreExecutors.directExecutor());
    }

    @Override
    public void onFilePresence(final String fileName, final FilePresenceBasedTask task) {
        // Exactly one of executeIfPresent, executeIfMissing or onError is called. A response with
        // no file list counts as missing, and any send or head-unit failure goes to onError.
        Futures.addCallback(listFiles(), new FutureCallback<ListFilesResponse>() {
            @Override
            public void onSuccess(ListFilesResponse result) {
                List<String> fileNames = result.getFilenames();
                if (fileNames != null && fileNames.contains(fileName)) {
                    task.executeIfPresent();
                } else {
                    task.executeIfMissing();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                task.onError(t);
            }
        }, MoreExecutors.directExecutor());
    }

    @Override
    public ListenableFuture<Void> uploadImage(SdlImage image) {
        PutFile putFile = new PutFile();
        // The file is stored under the image id's identifier, and that name is later passed to
        // setAppIcon, setMenuIcon and Image references. It is kept across connections only when
        // the image is marked PERSISTENT.
        putFile.setSdlFileName(image.getImageId().getIdentifier());
        putFile.setPersistentFile(image.getPersistent() == SdlImage.Persistent.PERSISTENT);
        putFile.setBulkData(image.getImageData());
        return sendForVoid(putFile);
    }

    @Override
    public ListenableFuture<Void> setAppIcon(String fileName) {
        SetAppIcon setAppIcon = new SetAppIcon();
        setAppIcon.setSdlFileName(fileName);
        return sendForVoid(setAppIcon);
    }

    @Override
    public ListenableFuture<Void> setMenuIcon(String fileName) {
        SetGlobalProperties properties = new SetGlobalProperties();
        // Refers to a file by name, so the file should already be on the head unit, uploaded with
        // uploadImage.
        properties.setMenuIcon(new Image(fileName));
        return sendForVoid(properties);
    }

    // ------------------------------------------------------------------ display

    @Override
    public ListenableFuture<Void> updateLayout(SdlLayout layout) {
        SetDisplayLayout setDisplayLayout = new SetDisplayLayout();
        // The enum constant's name is the layout string sent, so constant names must match the
        // layout names the head unit accepts.
        setDisplayLayout.setDisplayLayout(layout.name());
        return sendForVoid(setDisplayLayout);
    }

    @Override
    public ListenableFuture<Void> updateMainDisplay(SdlDisplayFields fields) {
        Show show = new Show();
        // An absent text line is sent as null, leaving that field unset in the Show. The graphic
        // and soft buttons are added only when present.
        show.setMainField1(fields.getTextLine1().orNull());
        show.setMainField2(fields.getTextLine2().orNull());
        show.setMainField3(fields.getTextLine3().orNull());
        show.setMainField4(fields.getTextLine4().orNull());
        show.setMediaTrack(fields.getMediaTrack().orNull());
        if (fields.getGraphicFileId().isPresent()) {
            show.setGraphic(new Image(fields.getGraphicFileId().get().getIdentifier()));
        }
        if (fields.getSoftButtons().isPresent()) {
            show.setSoftButtons(toSoftButtons(fields.getSoftButtons().get()));
        }
        return sendForVoid(show);
    }

    @Override
    public ListenableFuture<Void> showAlert(String alertText1, Optional<String> alertText2,
            Optional<String> alertText3, Optional<Integer> durationMs,
            Optional<List<SdlSoftButtonType>> softButtons) {
        Alert alert = new Alert();
        alert.setAlertText1(alertText1);
        alert.setAlertText2(alertText2.orNull());
        alert.setAlertText3(alertText3.orNull());
        // An absent duration leaves the Alert's duration unset.
        alert.setDuration(durationMs.orNull());
        if (softButtons.isPresent()) {
            alert.setSoftButtons(toSoftButtons(softButtons.get()));
        }
        return sendForVoid(alert);
    }

    @Override
    public ListenableFuture<Void> setScrollableMessage(String text, List<SdlSoftButtonType> softButtons) {
        ScrollableMessage message = new ScrollableMessage();
        message.setScrollableMessageBody(text);
        // The soft buttons are always set here; an empty list sends an empty button list.
        message.setSoftButtons(toSoftButtons(softButtons));
        return sendForVoid(message);
    }

    /**
     * Keeps the input order. Each button's id is the raw value of its notification id, and it
     * carries an image only when a file id is present.
     */
    private static List<SoftButton> toSoftButtons(List<SdlSoftButtonType> buttons) {
        List<SoftButton> softButtons = new ArrayList<>();
        for (SdlSoftButtonType button : buttons) {
            SoftButton softButton = new SoftButton();
            softButton.setType(button.getSoftButtonType());
            softButton.setText(button.getButtonText().orNull());
            Optional<SdlFileId> fileId = button.getSdlFileId();
            if (fileId.isPresent()) {
                softButton.setImage(new Image(fileId.get().getIdentifier()));
            }
            softButton.setSoftButtonID(button.getSdlNotificationId().toRawValue());
            softButtons.add(softButton);
        }
        return softButtons;
    }

    // ------------------------------------------------------------------ buttons and menus

    @Override
    public ListenableFuture<Void> subscribeHardButtons(Set<SdlHardButton> buttons) {
        // One SubscribeButton request per hard button, all sent together. The future fails if any
        // single subscription fails.
        List<RPCRequest> requests = new ArrayList<>();
        for (SdlHardButton button : buttons) {
            SubscribeButton subscribeButton = new SubscribeButton();
            subscribeButton.setButtonName(button.getButtonName());
            requests.add(subscribeButton);
        }
        return sendAllForVoid(requests);
    }

    @Override
    public ListenableFuture<Void> unsubscribeHardButtons(Set<SdlHardButton> buttons) {
        List<RPCRequest> requests = new ArrayList<>();
        for (SdlHardButton button : buttons) {
            UnsubscribeButton unsubscribeButton = new UnsubscribeButton();
            unsubscribeButton.setButtonName(button.getButtonName());
            requests.add(unsubscribeButton);
        }
        return sendAllForVoid(requests);
    }

    @Override
    public ListenableFuture<Void> addMenuCommands(Set<SdlMenuCommand> commands) {
        List<RPCRequest> requests = new ArrayList<>();
        for (SdlMenuCommand command : commands) {
            // Top-level entries: no parent id is given. Each entry's action is registered while
            // its request is built.
            requests.add(addCommand(command, Optional.<Integer>absent()));
        }
        return sendAllForVoid(requests);
    }

    @Override
    public ListenableFuture<Void> removeMenuCommands(Set<SdlMenuCommand> commands) {
        List<RPCRequest> requests = new ArrayList<>();
        for (SdlMenuCommand command : commands) {
            int cmdId = command.getId().toRawValue();
            // The action is removed before the DeleteCommand is sent, so it is gone even if the
            // head unit refuses the delete.
            mCommandActionRegistry.unregister(cmdId);
            DeleteCommand deleteCommand = new DeleteCommand();
            deleteCommand.setCmdID(cmdId);
            requests.add(deleteCommand);
        }
        return sendAllForVoid(requests);
    }

    @Override
    public ListenableFuture<Void> addSubMenu(SdlMenuCommand menuCommand,
            List<SdlMenuCommand> subMenuCommands) {
        List<RPCRequest> requests = new ArrayList<>();
        // The menu command's raw id serves both as the submenu's id and as the parent id of each
        // entry. AddSubMenu is first in the list, but all requests are sent without waiting for
        // one another.
        int menuId = menuCommand.getId().toRawValue();
        AddSubMenu addSubMenu = new AddSubMenu();
        addSubMenu.setMenuID(menuId);
        addSubMenu.setMenuName(menuCommand.getText());
        addSubMenu.setPosition(menuCommand.getPosition().orNull());
        requests.add(addSubMenu);
        for (SdlMenuCommand command : subMenuCommands) {
            requests.add(addCommand(command, Optional.of(menuId)));
        }
        return sendAllForVoid(requests);
    }

    @Override
    public ListenableFuture<Void> deleteSubMenu(SdlMenuCommand menuCommand,
            List<SdlMenuCommand> subMenuCommands) {
        // The entries' actions are unregistered, yet only one DeleteSubMenu request is sent; no
        // DeleteCommand goes out per entry.
        for (SdlMenuCommand command : subMenuCommands) {
            mCommandActionRegistry.unregister(command.getId().toRawValue());
        }
        DeleteSubMenu deleteSubMenu = new DeleteSubMenu();
        deleteSubMenu.setMenuID(menuCommand.getId().toRawValue());
        return sendForVoid(deleteSubMenu);
    }

    /**
     * An AddCommand for a menu entry, whose action is registered under its id.
     */
    private AddCommand addCommand(SdlMenuCommand command, Optional<Integer> parentId) {
        int cmdId = command.getId().toRawValue();
        // The action is registered when the request is built, before anything is sent, so it stays
        // registered even if the AddCommand is refused. A repeated id is registered again under
        // the same number.
        mCommandActionRegistry.register(cmdId, command.getAction());
        MenuParams menuParams = new MenuParams();
        menuParams.setMenuName(command.getText());
        menuParams.setParentID(parentId.orNull());
        menuParams.setPosition(command.getPosition().orNull());
        AddCommand addCommand = new AddCommand();
        addCommand.setCmdID(cmdId);
        addCommand.setMenuParams(menuParams);
        return addCommand;
    }

    @Override
    public ListenableFuture<Void> addVoiceCommand(SdlNotificationId id, List<String> vrPhrases) {
        // Adds only voice phrases, with no menu parameters, and registers no action; the command
        // is recognised by its raw notification id.
        AddCommand addCommand = new AddCommand();
        addCommand.setCmdID(id.toRawValue());
        addCommand.setVrCommands(new ArrayList<>(vrPhrases));
        return sendForVoid(addCommand);
    }

    // ------------------------------------------------------------------ other requests

    @Override
    public ListenableFuture<SendLocationResponse> startNavigation(LocationData locationData) {
        SendLocation sendLocation = new SendLocation();
        sendLocation.setLatitudeDegrees(locationData.latitudeInDegrees());
        sendLocation.setLongitudeDegrees(locationData.longitudeInDegrees());
        // An absent name is sent as null, and address lines are set only when an address is
        // present.
        sendLocation.setLocationName(locationData.locationName().orNull());
        if (locationData.locationAddress().isPresent()) {
            sendLocation.setAddressLines(new ArrayList<>(locationData.locationAddress().get()));
        }
        return Futures.transform(send(sendLocation), new Function<RPCResponse, SendLocationResponse>() {
            @Override
            public SendLocationResponse apply(RPCResponse response) {
                return (SendLocationResponse) response;
            }
        }, MoreExecutors.directExecutor());
    }

    @Override
    public ListenableFuture<Void> startNativeCalling(String phoneNumber) {
        DialNumber dialNumber = new DialNumber();
        dialNumber.setNumber(phoneNumber);
        return sendForVoid(dialNumber);
    }

    @Override
    public ListenableFuture<SdlGpsData> getCurrentGps() {
        GetVehicleData getVehicleData = new GetVehicleData();
        getVehicleData.setGps(true);
        // transformAsync turns a response without GPS into a failed future, so a successful future
        // always holds GPS data.
        return Futures.transformAsync(send(getVehicleData),
                new com.google.common.util.concurrent.AsyncFunction<RPCResponse, SdlGpsData>() {
                    @Override
                    public ListenableFuture<SdlGpsData> apply(RPCResponse response) {
                        GetVehicleDataResponse vehicleData = (GetVehicleDataResponse) response;
                        if (vehicleData.getGps() == null) {
                            return Futures.immediateFailedFuture(
                                    new SdlConnectionException("The head unit sent no GPS data"));
                        }
                        return Futures.immediateFuture(
                                SdlGpsData.fromHeadUnitGpsData(vehicleData.getGps()).build());
                    }
                }, MoreExecutors.directExecutor());
    }

    @Override
    public ListenableFuture<Void> subscribeForGpsChanges() {
        SubscribeVehicleData subscribeVehicleData = new SubscribeVehicleData();
        subscribeVehicleData.setGps(true);
        return sendForVoid(subscribeVehicleData);
    }

    @Override
    public ListenableFuture<Void> startMediaClock(long positionMs, Optional<Long> durationMs) {
        SetMediaClockTimer timer = new SetMediaClockTimer();
        timer.setStartTime(toStartTime(positionMs));
        // The end time is set only when a duration is given. With count-up mode the clock runs
        // forward from the start position.
        if (durationMs.isPresent()) {
            timer.setEndTime(toStartTime(durationMs.get()));
        }
        timer.setUpdateMode(UpdateMode.COUNTUP);
        return sendForVoid(timer);
    }

    @Override
    public ListenableFuture<Void> pauseMediaClock() {
        SetMediaClockTimer timer = new SetMediaClockTimer();
        // Only the update mode is sent; no times are given.
        timer.setUpdateMode(UpdateMode.PAUSE);
        return sendForVoid(timer);
    }

    private static StartTime toStartTime(long millis) {
        // Whole seconds only; the remainder is dropped. For example, 3,725,500 ms gives 3725 s,
        // which is 1 h (3725/3600), 2 min (62 % 60) and 5 s (3725 % 60).
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
        return new StartTime((int) (seconds / 3600), (int) (seconds / 60 % 60), (int) (seconds % 60));
    }

    @Override
    public ListenableFuture<Void> createChoiceSet(int choiceSetId, List<Choice> choices) {
        CreateInteractionChoiceSet choiceSet = new CreateInteractionChoiceSet();
        choiceSet.setInteractionChoiceSetID(choiceSetId);
        choiceSet.setChoiceSet(new ArrayList<>(choices));
        return sendForVoid(choiceSet);
    }

    @Override
    public ListenableFuture<Integer> performInteraction(String title, int choiceSetId) {
        PerformInteraction interaction = new PerformInteraction();
        interaction.setInitialText(title);
        // A single choice set is offered, namely the one made earlier with createChoiceSet under
        // the same id.
        interaction.setInteractionChoiceSetIDList(Collections.singletonList(choiceSetId));
        return Futures.transform(send(interaction), new Function<RPCResponse, Integer>() {
            @Override
            public Integer apply(RPCResponse response) {
                // The cast holds because PerformInteraction is answered with a
                // PerformInteractionResponse; the result is the chosen entry's id.
                return ((PerformInteractionResponse) response).getChoiceID();
            }
        }, MoreExecutors.directExecutor());
    }

    @Override
    public ListenableFuture<Void> performAudioPassThru(int samplingRate, int bitsPerSample) {
        PerformAudioPassThru audioPassThru = new PerformAudioPassThru();
        // Both values are passed to the head unit as given; the recorded audio arrives later as
        // ON_AUDIO_PASS_THRU notifications through onAudioRecorded.
        audioPassThru.setSamplingRate(samplingRate);
        audioPassThru.setBitsPerSample(bitsPerSample);
        return sendForVoid(audioPassThru);
    }

    @Override
    public ListenableFuture<Void> endAudioPassThru() {
        // Ends a recording started by performAudioPassThru. The future fails like any other
        // request when there is no manager.
        return sendForVoid(new EndAudioPassThru());
    }
}
