// Stands in for the car's head unit (a device): an in-process SDL head unit that SdlManager
// connects to, whatever its transport config. A run (the start command, a test) drives it.
package standin.headunit;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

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
import com.smartdevicelink.proxy.rpc.GPSData;
import com.smartdevicelink.proxy.rpc.GetVehicleDataResponse;
import com.smartdevicelink.proxy.rpc.HMICapabilities;
import com.smartdevicelink.proxy.rpc.HMIPermissions;
import com.smartdevicelink.proxy.rpc.ListFilesResponse;
import com.smartdevicelink.proxy.rpc.OnAudioPassThru;
import com.smartdevicelink.proxy.rpc.OnButtonPress;
import com.smartdevicelink.proxy.rpc.OnCommand;
import com.smartdevicelink.proxy.rpc.OnDriverDistraction;
import com.smartdevicelink.proxy.rpc.OnHMIStatus;
import com.smartdevicelink.proxy.rpc.OnPermissionsChange;
import com.smartdevicelink.proxy.rpc.OnVehicleData;
import com.smartdevicelink.proxy.rpc.ParameterPermissions;
import com.smartdevicelink.proxy.rpc.PerformAudioPassThru;
import com.smartdevicelink.proxy.rpc.PerformInteraction;
import com.smartdevicelink.proxy.rpc.PerformInteractionResponse;
import com.smartdevicelink.proxy.rpc.PermissionItem;
import com.smartdevicelink.proxy.rpc.PutFile;
import com.smartdevicelink.proxy.rpc.RegisterAppInterface;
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
import com.smartdevicelink.proxy.rpc.enums.AudioStreamingState;
import com.smartdevicelink.proxy.rpc.enums.ButtonName;
import com.smartdevicelink.proxy.rpc.enums.DriverDistractionState;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;
import com.smartdevicelink.proxy.rpc.enums.Result;
import com.smartdevicelink.transport.SdlBroadcastReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The head unit, one per process. It answers RegisterAppInterface with the car it describes
 * (make "Lexus" unless a run sets another), answers every other request with SUCCESS unless a run
 * sets another result for that request type, and keeps what the app sent for a run to read: the
 * screen (Show fields, soft buttons, layout, media clock), alerts, scrollable messages, menu,
 * files, icons, subscriptions, SendLocation and DialNumber requests and choice sets. The media
 * clock shows the times and the mode the app set; the stand-in doesn't tick it.
 * PerformInteraction is answered with the choice a run picks; PerformAudioPassThru streams the
 * PCM a run gave, in 100 ms chunks on the main looper, until EndAudioPassThru or the end of the
 * PCM. A run also connects the head unit (the router's start broadcast), sends notifications and
 * disconnects it; {@link #reset()} puts everything back between runs.
 */
public final class HeadUnit {
    private static final String TAG = HeadUnit.class.getSimpleName();

    /** The SdlManager's end of the connection. The head unit calls it from any thread. */
    public interface AppLink {
        /** A response to one of the app's requests. */
        void onResponse(RPCResponse response);

        /** A notification for the app. */
        void onNotification(RPCNotification notification);

        /** The head unit went away. */
        void onTransportClosed();
    }

    private static final HeadUnit INSTANCE = new HeadUnit();
    private static final int CHUNK_MILLIS = 100;
    private static final int DEFAULT_SAMPLING_RATE = 16000;
    private static final int DEFAULT_BITS_PER_SAMPLE = 16;

    // What the car is: set by a run before the app registers.
    private String mMake;
    private String mModel;
    private String mModelYear;
    private String mSystemSoftwareVersion;
    private SdlMsgVersion mSdlMsgVersion;
    private boolean mNavigationAvailable;
    private boolean mPhoneCallAvailable;

    // The connection.
    private boolean mConnected;
    private AppLink mLink;
    private RegisterAppInterface mRegistration;
    private boolean mFirstRunPending;
    private HMILevel mHmiLevel;
    private final Map<FunctionID, Result> mResults = new EnumMap<>(FunctionID.class);
    private final List<RPCRequest> mRequests = new ArrayList<>();

    // What the app sent.
    private final String[] mMainFields = new String[4];
    private String mMediaTrack;
    private String mGraphic;
    private List<SoftButton> mSoftButtons = Collections.emptyList();
    private String mLayout;
    private final List<Alert> mAlerts = new ArrayList<>();
    private final List<ScrollableMessage> mScrollableMessages = new ArrayList<>();
    private final Map<Integer, AddCommand> mCommands = new LinkedHashMap<>();
    private final Map<Integer, AddSubMenu> mSubMenus = new LinkedHashMap<>();
    private final Map<String, byte[]> mFiles = new LinkedHashMap<>();
    private final Set<String> mTransientFiles = new HashSet<>();
    private String mAppIcon;
    private String mMenuIcon;
    private final Set<ButtonName> mSubscribedButtons = EnumSet.noneOf(ButtonName.class);
    private boolean mGpsSubscribed;
    private final List<SendLocation> mSendLocations = new ArrayList<>();
    private final List<DialNumber> mDialNumbers = new ArrayList<>();
    private final Map<Integer, CreateInteractionChoiceSet> mChoiceSets = new LinkedHashMap<>();
    private PerformInteraction mInteraction;
    private List<Choice> mInteractionChoices = Collections.emptyList();
    private PerformInteraction mPendingInteraction;
    private Integer mNextChoiceId;
    private SetMediaClockTimer mMediaClock;
    private String mMediaClockTimes;

    // Given by a run.
    private GPSData mGps;
    private byte[] mPcm = new byte[0];

    // The running audio pass-through.
    private PerformAudioPassThru mAudioPassThru;
    private Handler mAudioHandler;
    private Runnable mAudioChunkTask;

    private HeadUnit() {
        reset();
    }

    /** The process's head unit. */
    public static HeadUnit getInstance() {
        return INSTANCE;
    }

    /** Forgets the app, everything it sent and every setting of a run; the car is unplugged. */
    public synchronized void reset() {
        stopAudioPassThru();
        mMake = "Lexus";
        mModel = "102.2019";
        mModelYear = "2019";
        mSystemSoftwareVersion = "5.2.1";
        mSdlMsgVersion = new SdlMsgVersion(5, 0);
        mNavigationAvailable = true;
        mPhoneCallAvailable = true;
        mConnected = false;
        mLink = null;
        mRegistration = null;
        mResults.clear();
        mRequests.clear();
        mFiles.clear();
        mTransientFiles.clear();
        mGps = null;
        mPcm = new byte[0];
        mNextChoiceId = null;
        clearSession();
    }

    /** Forgets what the app sent over one connection; persistent files stay. */
    private void clearSession() {
        for (String transientFile : mTransientFiles) {
            mFiles.remove(transientFile);
        }
        mTransientFiles.clear();
        mFirstRunPending = true;
        mHmiLevel = HMILevel.HMI_NONE;
        Arrays.fill(mMainFields, null);
        mMediaTrack = null;
        mGraphic = null;
        mSoftButtons = Collections.emptyList();
        mLayout = null;
        mAlerts.clear();
        mScrollableMessages.clear();
        mCommands.clear();
        mSubMenus.clear();
        mAppIcon = null;
        mMenuIcon = null;
        mSubscribedButtons.clear();
        mGpsSubscribed = false;
        mSendLocations.clear();
        mDialNumbers.clear();
        mChoiceSets.clear();
        mInteraction = null;
        mInteractionChoices = Collections.emptyList();
        mPendingInteraction = null;
        mMediaClock = null;
        mMediaClockTimes = null;
    }

    // ---------------------------------------------------------------- the car, set by a run

    /** Sets the make reported at registration. */
    public synchronized void setMake(String make) {
        mMake = make;
    }

    /** Sets the model reported at registration, as "<model code>.<year>". */
    public synchronized void setModel(String model) {
        mModel = model;
    }

    /** Sets the head unit software version reported at registration. */
    public synchronized void setSystemSoftwareVersion(String systemSoftwareVersion) {
        mSystemSoftwareVersion = systemSoftwareVersion;
    }

    /** Sets the SDL message version reported at registration. */
    public synchronized void setSdlMsgVersion(int major, int minor) {
        mSdlMsgVersion = new SdlMsgVersion(major, minor);
    }

    /** Sets whether the car reports its own navigation and phone. */
    public synchronized void setHmiCapabilities(boolean navigation, boolean phoneCall) {
        mNavigationAvailable = navigation;
        mPhoneCallAvailable = phoneCall;
    }

    /** Makes every later request of this type answer with result (SUCCESS undoes it). */
    public synchronized void setResult(FunctionID functionID, Result result) {
        mResults.put(functionID, result);
    }

    /** Sets the GPS fix that GetVehicleData answers with (null for none). */
    public synchronized void setGps(GPSData gps) {
        mGps = gps;
    }

    /** Gives the PCM the car's microphone hears; the next PerformAudioPassThru streams it once. */
    public synchronized void setAudioPassThruPcm(byte[] pcm) {
        mPcm = pcm == null ? new byte[0] : pcm.clone();
    }

    /**
     * Picks a choice of PerformInteraction: answers the interaction showing now, or else the
     * next one that comes.
     */
    public synchronized void chooseInteraction(int choiceId) {
        if (mPendingInteraction != null) {
            answerInteraction(mPendingInteraction, choiceId);
            mPendingInteraction = null;
        } else {
            mNextChoiceId = choiceId;
        }
    }

    // ---------------------------------------------------------------- connecting

    /**
     * Plugs the car in: the router's start broadcast goes to the app, whose SdlBroadcastReceiver
     * then starts its SDL service.
     */
    public synchronized void connect(Context context) {
        mConnected = true;
        sendStartBroadcast(context);
    }

    /** Whether the car is plugged in. */
    public synchronized boolean isConnected() {
        return mConnected;
    }

    /** Sends the router's start broadcast to the app. */
    public void sendStartBroadcast(Context context) {
        Intent intent = new Intent(SdlBroadcastReceiver.START_ROUTER_SERVICE_ACTION);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** Unplugs the car: the app's connection closes. */
    public synchronized void disconnect() {
        mConnected = false;
        stopAudioPassThru();
        AppLink link = mLink;
        mLink = null;
        if (link != null) {
            link.onTransportClosed();
        }
    }

    /** Called by SdlManager.start: the app's connection opens (and the car counts as plugged in). */
    public synchronized void attach(AppLink link) {
        mConnected = true;
        mLink = link;
        clearSession();
    }

    /** Called by SdlManager.dispose: the app closes its connection. */
    public synchronized void detach(AppLink link) {
        if (mLink == link) {
            stopAudioPassThru();
            mLink = null;
        }
    }

    // ---------------------------------------------------------------- notifications, sent by a run

    /** Sends OnHMIStatus; the first one after registration carries firstRun=true. */
    public synchronized void sendHmiStatus(HMILevel level, AudioStreamingState audioStreamingState) {
        if (mLink == null) {
            Log.w(TAG, "No app connected; dropped HMI status " + level);
            return;
        }
        mHmiLevel = level;
        OnHMIStatus status = new OnHMIStatus();
        status.setHmiLevel(level);
        status.setAudioStreamingState(audioStreamingState);
        status.setFirstRun(mFirstRunPending);
        mFirstRunPending = false;
        notifyApp(status);
    }

    /** Presses a hard button; sent only when the app subscribed to it. Returns whether it was sent. */
    public synchronized boolean pressButton(ButtonName buttonName) {
        if (!mSubscribedButtons.contains(buttonName)) {
            return false;
        }
        OnButtonPress press = new OnButtonPress();
        press.setButtonName(buttonName);
        notifyApp(press);
        return true;
    }

    /** Presses a soft button (on the screen or in an alert) with the given id. */
    public synchronized void pressSoftButton(int softButtonId) {
        OnButtonPress press = new OnButtonPress();
        press.setButtonName(ButtonName.CUSTOM_BUTTON);
        press.setCustomButtonID(softButtonId);
        notifyApp(press);
    }

    /** Uses a menu entry or voice command; sent only when the app added it. Returns whether it was sent. */
    public synchronized boolean selectCommand(int cmdId) {
        if (!mCommands.containsKey(cmdId)) {
            return false;
        }
        OnCommand command = new OnCommand();
        command.setCmdID(cmdId);
        notifyApp(command);
        return true;
    }

    /** Sends OnDriverDistraction. */
    public synchronized void sendDriverDistraction(DriverDistractionState state) {
        OnDriverDistraction distraction = new OnDriverDistraction();
        distraction.setState(state);
        notifyApp(distraction);
    }

    /** Sends OnPermissionsChange with the given items. */
    public synchronized void sendPermissionsChange(List<PermissionItem> items) {
        OnPermissionsChange change = new OnPermissionsChange();
        change.setPermissionItem(new ArrayList<>(items));
        notifyApp(change);
    }

    /** A permission item allowing rpcName at the given HMI levels with the given parameters. */
    public static PermissionItem permissionItem(String rpcName, List<HMILevel> hmiLevels,
            List<String> allowedParameters) {
        HMIPermissions hmiPermissions = new HMIPermissions();
        hmiPermissions.setAllowed(new ArrayList<>(hmiLevels));
        ParameterPermissions parameterPermissions = new ParameterPermissions();
        parameterPermissions.setAllowed(new ArrayList<>(allowedParameters));
        parameterPermissions.setUserDisallowed(new ArrayList<String>());
        PermissionItem item = new PermissionItem();
        item.setRpcName(rpcName);
        item.setHMIPermissions(hmiPermissions);
        item.setParameterPermissions(parameterPermissions);
        return item;
    }

    /** Sends OnVehicleData with a GPS fix (the fix also answers later GetVehicleData). */
    public synchronized void sendGps(GPSData gps) {
        mGps = gps;
        OnVehicleData data = new OnVehicleData();
        data.setGps(gps);
        notifyApp(data);
    }

    private void notifyApp(RPCNotification notification) {
        if (mLink == null) {
            Log.w(TAG, "No app connected; dropped " + notification);
            return;
        }
        mLink.onNotification(notification);
    }

    // ---------------------------------------------------------------- requests from the app

    /** Called by SdlManager with each request; the answer goes back over link. */
    public synchronized void onRequest(AppLink link, RPCRequest request) {
        if (link != mLink) {
            respond(link, request, Result.GENERIC_ERROR);
            return;
        }
        mRequests.add(request);
        Result result = mResults.containsKey(request.getFunctionID())
                ? mResults.get(request.getFunctionID()) : Result.SUCCESS;
        if (!Result.SUCCESS.equals(result)) {
            respond(link, request, result);
            return;
        }
        switch (request.getFunctionID()) {
            case REGISTER_APP_INTERFACE:
                mRegistration = (RegisterAppInterface) request;
                answer(link, request, registrationResponse());
                return;
            case LIST_FILES:
                ListFilesResponse files = new ListFilesResponse();
                files.setFilenames(new ArrayList<>(mFiles.keySet()));
                answer(link, request, files);
                return;
            case PUT_FILE:
                PutFile putFile = (PutFile) request;
                mFiles.put(putFile.getSdlFileName(), putFile.getBulkData());
                if (Boolean.TRUE.equals(putFile.getPersistentFile())) {
                    mTransientFiles.remove(putFile.getSdlFileName());
                } else {
                    mTransientFiles.add(putFile.getSdlFileName());
                }
                break;
            case SET_APP_ICON:
                mAppIcon = ((SetAppIcon) request).getSdlFileName();
                break;
            case SET_GLOBAL_PROPERTIES:
                SetGlobalProperties properties = (SetGlobalProperties) request;
                if (properties.getMenuIcon() != null) {
                    mMenuIcon = properties.getMenuIcon().getValue();
                }
                break;
            case ADD_COMMAND:
                AddCommand addCommand = (AddCommand) request;
                mCommands.put(addCommand.getCmdID(), addCommand);
                break;
            case DELETE_COMMAND:
                mCommands.remove(((DeleteCommand) request).getCmdID());
                break;
            case ADD_SUB_MENU:
                AddSubMenu addSubMenu = (AddSubMenu) request;
                mSubMenus.put(addSubMenu.getMenuID(), addSubMenu);
                break;
            case DELETE_SUB_MENU:
                deleteSubMenu(((DeleteSubMenu) request).getMenuID());
                break;
            case SHOW:
                show((Show) request);
                break;
            case SET_DISPLAY_LAYOUT:
                mLayout = ((SetDisplayLayout) request).getDisplayLayout();
                break;
            case ALERT:
                mAlerts.add((Alert) request);
                break;
            case SCROLLABLE_MESSAGE:
                mScrollableMessages.add((ScrollableMessage) request);
                break;
            case SUBSCRIBE_BUTTON:
                mSubscribedButtons.add(((SubscribeButton) request).getButtonName());
                break;
            case UNSUBSCRIBE_BUTTON:
                mSubscribedButtons.remove(((UnsubscribeButton) request).getButtonName());
                break;
            case SEND_LOCATION:
                mSendLocations.add((SendLocation) request);
                answer(link, request, new SendLocationResponse());
                return;
            case DIAL_NUMBER:
                mDialNumbers.add((DialNumber) request);
                break;
            case CREATE_INTERACTION_CHOICE_SET:
                CreateInteractionChoiceSet choiceSet = (CreateInteractionChoiceSet) request;
                mChoiceSets.put(choiceSet.getInteractionChoiceSetID(), choiceSet);
                break;
            case PERFORM_INTERACTION:
                performInteraction((PerformInteraction) request);
                return;
            case PERFORM_AUDIO_PASS_THRU:
                startAudioPassThru((PerformAudioPassThru) request);
                return;
            case END_AUDIO_PASS_THRU:
                if (mAudioPassThru == null) {
                    respond(link, request, Result.REJECTED);
                    return;
                }
                finishAudioPassThru();
                break;
            case GET_VEHICLE_DATA:
                GetVehicleDataResponse vehicleData = new GetVehicleDataResponse();
                vehicleData.setGps(mGps);
                answer(link, request, vehicleData);
                return;
            case SUBSCRIBE_VEHICLE_DATA:
                if (Boolean.TRUE.equals(((SubscribeVehicleData) request).getGps())) {
                    mGpsSubscribed = true;
                }
                break;
            case SET_MEDIA_CLOCK_TIMER:
                mMediaClock = (SetMediaClockTimer) request;
                // A timer without times (PAUSE) keeps the times on the screen.
                if (mMediaClock.getStartTime() != null) {
                    StartTime end = mMediaClock.getEndTime();
                    mMediaClockTimes = clockText(mMediaClock.getStartTime())
                            + (end != null ? " / " + clockText(end) : "");
                }
                break;
            default:
                respond(link, request, Result.REJECTED);
                return;
        }
        respond(link, request, Result.SUCCESS);
    }

    private RegisterAppInterfaceResponse registrationResponse() {
        RegisterAppInterfaceResponse response = new RegisterAppInterfaceResponse();
        VehicleType vehicleType = new VehicleType();
        vehicleType.setMake(mMake);
        vehicleType.setModel(mModel);
        vehicleType.setModelYear(mModelYear);
        response.setVehicleType(vehicleType);
        response.setSystemSoftwareVersion(mSystemSoftwareVersion);
        response.setSdlMsgVersion(mSdlMsgVersion);
        AudioPassThruCapabilities audio = new AudioPassThruCapabilities();
        audio.setSamplingRate(DEFAULT_SAMPLING_RATE);
        audio.setBitsPerSample(DEFAULT_BITS_PER_SAMPLE);
        response.setAudioPassThruCapabilities(new ArrayList<>(Collections.singletonList(audio)));
        HMICapabilities hmiCapabilities = new HMICapabilities();
        hmiCapabilities.setNavigation(mNavigationAvailable);
        hmiCapabilities.setPhoneCall(mPhoneCallAvailable);
        response.setHmiCapabilities(hmiCapabilities);
        DisplayCapabilities display = new DisplayCapabilities();
        display.setDisplayName("GEN3_8-INCH");
        display.setTemplatesAvailable(Arrays.asList("MEDIA", "NON-MEDIA", "LARGE_GRAPHIC_ONLY",
                "LARGE_GRAPHIC_WITH_SOFTBUTTONS", "TEXT_WITH_GRAPHIC", "TILES_ONLY",
                "TILES_WITH_GRAPHIC", "TEXTBUTTONS_WITH_GRAPHIC",
                "GRAPHIC_WITH_TEXT_AND_SOFTBUTTONS"));
        response.setDisplayCapabilities(display);
        return response;
    }

    private void show(Show show) {
        String[] fields = {show.getMainField1(), show.getMainField2(), show.getMainField3(),
                show.getMainField4()};
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null) {
                mMainFields[i] = fields[i];
            }
        }
        if (show.getMediaTrack() != null) {
            mMediaTrack = show.getMediaTrack();
        }
        if (show.getGraphic() != null) {
            mGraphic = show.getGraphic().getValue();
        }
        if (show.getSoftButtons() != null) {
            mSoftButtons = new ArrayList<>(show.getSoftButtons());
        }
    }

    private void deleteSubMenu(Integer menuId) {
        mSubMenus.remove(menuId);
        List<Integer> children = new ArrayList<>();
        for (AddCommand command : mCommands.values()) {
            if (command.getMenuParams() != null
                    && menuId.equals(command.getMenuParams().getParentID())) {
                children.add(command.getCmdID());
            }
        }
        for (Integer child : children) {
            mCommands.remove(child);
        }
    }

    private void performInteraction(PerformInteraction interaction) {
        mInteraction = interaction;
        List<Choice> choices = new ArrayList<>();
        if (interaction.getInteractionChoiceSetIDList() != null) {
            for (Integer setId : interaction.getInteractionChoiceSetIDList()) {
                CreateInteractionChoiceSet set = mChoiceSets.get(setId);
                if (set != null && set.getChoiceSet() != null) {
                    choices.addAll(set.getChoiceSet());
                }
            }
        }
        mInteractionChoices = choices;
        if (mNextChoiceId != null) {
            answerInteraction(interaction, mNextChoiceId);
            mNextChoiceId = null;
        } else {
            mPendingInteraction = interaction;
        }
    }

    private void answerInteraction(PerformInteraction interaction, int choiceId) {
        if (mLink == null) {
            return;
        }
        PerformInteractionResponse response = new PerformInteractionResponse();
        response.setChoiceID(choiceId);
        answer(mLink, interaction, response);
    }

    private void startAudioPassThru(final PerformAudioPassThru request) {
        stopAudioPassThru();
        mAudioPassThru = request;
        int rate = request.getSamplingRate() == null ? DEFAULT_SAMPLING_RATE : request.getSamplingRate();
        int bits = request.getBitsPerSample() == null ? DEFAULT_BITS_PER_SAMPLE : request.getBitsPerSample();
        final int chunkBytes = Math.max(1, rate * (bits / 8) * CHUNK_MILLIS / 1000);
        final byte[] pcm = mPcm;
        mPcm = new byte[0];
        mAudioHandler = new Handler(Looper.getMainLooper());
        mAudioChunkTask = new Runnable() {
            private int mOffset;

            @Override
            public void run() {
                synchronized (HeadUnit.this) {
                    if (mAudioPassThru != request || mLink == null) {
                        return;
                    }
                    if (mOffset >= pcm.length) {
                        finishAudioPassThru();
                        return;
                    }
                    int end = Math.min(pcm.length, mOffset + chunkBytes);
                    OnAudioPassThru chunk = new OnAudioPassThru();
                    chunk.setAPTData(Arrays.copyOfRange(pcm, mOffset, end));
                    mOffset = end;
                    notifyApp(chunk);
                    mAudioHandler.postDelayed(this, CHUNK_MILLIS);
                }
            }
        };
        mAudioHandler.post(mAudioChunkTask);
    }

    /** Ends the running pass-through and answers its PerformAudioPassThru with SUCCESS. */
    private void finishAudioPassThru() {
        PerformAudioPassThru request = mAudioPassThru;
        stopAudioPassThru();
        if (request != null && mLink != null) {
            respond(mLink, request, Result.SUCCESS);
        }
    }

    private void stopAudioPassThru() {
        if (mAudioHandler != null && mAudioChunkTask != null) {
            mAudioHandler.removeCallbacks(mAudioChunkTask);
        }
        mAudioHandler = null;
        mAudioChunkTask = null;
        mAudioPassThru = null;
    }

    private void respond(AppLink link, RPCRequest request, Result result) {
        RPCResponse response = new RPCResponse(request.getFunctionID());
        response.setResultCode(result);
        response.setCorrelationID(request.getCorrelationID());
        link.onResponse(response);
    }

    private void answer(AppLink link, RPCRequest request, RPCResponse response) {
        response.setResultCode(Result.SUCCESS);
        response.setCorrelationID(request.getCorrelationID());
        link.onResponse(response);
    }

    // ---------------------------------------------------------------- what a run reads

    /** Whether an app is connected and registered. */
    public synchronized boolean isAppRegistered() {
        return mLink != null && mRegistration != null;
    }

    /** The registration the app sent, or null. */
    public synchronized RegisterAppInterface getRegistration() {
        return mRegistration;
    }

    /** The last HMI level sent to the app. */
    public synchronized HMILevel getHmiLevel() {
        return mHmiLevel;
    }

    /** Every request the app sent of the given type, in order (since the last reset). */
    public synchronized List<RPCRequest> getRequests(FunctionID functionID) {
        List<RPCRequest> requests = new ArrayList<>();
        for (RPCRequest request : mRequests) {
            if (request.getFunctionID() == functionID) {
                requests.add(request);
            }
        }
        return requests;
    }

    /** Text line 1 to 4 of the screen, or null. */
    public synchronized String getMainField(int line) {
        return mMainFields[line - 1];
    }

    /**
     * The media clock: its start time, " / " and the end time when given, then how it runs
     * (e.g. "0:00:05 / 0:03:00 COUNTUP"); null before the app set it.
     */
    public synchronized String getMediaClock() {
        if (mMediaClock == null) {
            return null;
        }
        return (mMediaClockTimes != null ? mMediaClockTimes + " " : "") + mMediaClock.getUpdateMode();
    }

    private static String clockText(StartTime time) {
        return String.format(Locale.US, "%d:%02d:%02d",
                time.getHours(), time.getMinutes(), time.getSeconds());
    }

    /** The media track line, or null. */
    public synchronized String getMediaTrack() {
        return mMediaTrack;
    }

    /** The file name of the main graphic, or null. */
    public synchronized String getGraphic() {
        return mGraphic;
    }

    /** The soft buttons on the screen. */
    public synchronized List<SoftButton> getSoftButtons() {
        return new ArrayList<>(mSoftButtons);
    }

    /** The layout set last, or null. */
    public synchronized String getLayout() {
        return mLayout;
    }

    /** The alerts shown, in order. */
    public synchronized List<Alert> getAlerts() {
        return new ArrayList<>(mAlerts);
    }

    /** The scrollable messages shown, in order. */
    public synchronized List<ScrollableMessage> getScrollableMessages() {
        return new ArrayList<>(mScrollableMessages);
    }

    /** The app's commands (menu entries and voice commands) by id, in the order added. */
    public synchronized Map<Integer, AddCommand> getCommands() {
        return new LinkedHashMap<>(mCommands);
    }

    /** The app's sub-menus by id, in the order added. */
    public synchronized Map<Integer, AddSubMenu> getSubMenus() {
        return new LinkedHashMap<>(mSubMenus);
    }

    /** The names of the files the app uploaded. */
    public synchronized List<String> getFileNames() {
        return new ArrayList<>(mFiles.keySet());
    }

    /** The bytes of an uploaded file, or null. */
    public synchronized byte[] getFileData(String fileName) {
        return mFiles.get(fileName);
    }

    /** The file name set as app icon, or null. */
    public synchronized String getAppIcon() {
        return mAppIcon;
    }

    /** The file name set as menu icon, or null. */
    public synchronized String getMenuIcon() {
        return mMenuIcon;
    }

    /** The hard buttons the app subscribed to. */
    public synchronized Set<ButtonName> getSubscribedButtons() {
        return mSubscribedButtons.isEmpty()
                ? EnumSet.noneOf(ButtonName.class) : EnumSet.copyOf(mSubscribedButtons);
    }

    /** Whether the app subscribed to GPS data. */
    public synchronized boolean isGpsSubscribed() {
        return mGpsSubscribed;
    }

    /** The SendLocation requests, in order. */
    public synchronized List<SendLocation> getSendLocations() {
        return new ArrayList<>(mSendLocations);
    }

    /** The DialNumber requests, in order. */
    public synchronized List<DialNumber> getDialNumbers() {
        return new ArrayList<>(mDialNumbers);
    }

    /** The last PerformInteraction, or null. */
    public synchronized PerformInteraction getInteraction() {
        return mInteraction;
    }

    /** The choices the last PerformInteraction offered. */
    public synchronized List<Choice> getInteractionChoices() {
        return new ArrayList<>(mInteractionChoices);
    }

    /** Whether a PerformInteraction waits for {@link #chooseInteraction}. */
    public synchronized boolean isInteractionShowing() {
        return mPendingInteraction != null;
    }

    /** Whether an audio pass-through is running. */
    public synchronized boolean isAudioPassThruRunning() {
        return mAudioPassThru != null;
    }
}
