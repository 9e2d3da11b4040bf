// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.protocol.enums;

/**
 * Names each RPC that passes between the app and the head unit. {@link #toString()} gives the RPC
 * name used in permission items (for example "GetVehicleData").
 */
public enum FunctionID {
    REGISTER_APP_INTERFACE("RegisterAppInterface"),
    LIST_FILES("ListFiles"),
    PUT_FILE("PutFile"),
    SET_APP_ICON("SetAppIcon"),
    SET_GLOBAL_PROPERTIES("SetGlobalProperties"),
    ADD_COMMAND("AddCommand"),
    DELETE_COMMAND("DeleteCommand"),
    ADD_SUB_MENU("AddSubMenu"),
    DELETE_SUB_MENU("DeleteSubMenu"),
    SHOW("Show"),
    SET_DISPLAY_LAYOUT("SetDisplayLayout"),
    ALERT("Alert"),
    SCROLLABLE_MESSAGE("ScrollableMessage"),
    SUBSCRIBE_BUTTON("SubscribeButton"),
    UNSUBSCRIBE_BUTTON("UnsubscribeButton"),
    SEND_LOCATION("SendLocation"),
    DIAL_NUMBER("DialNumber"),
    CREATE_INTERACTION_CHOICE_SET("CreateInteractionChoiceSet"),
    PERFORM_INTERACTION("PerformInteraction"),
    PERFORM_AUDIO_PASS_THRU("PerformAudioPassThru"),
    END_AUDIO_PASS_THRU("EndAudioPassThru"),
    GET_VEHICLE_DATA("GetVehicleData"),
    SUBSCRIBE_VEHICLE_DATA("SubscribeVehicleData"),
    SET_MEDIA_CLOCK_TIMER("SetMediaClockTimer"),
    ON_HMI_STATUS("OnHMIStatus"),
    ON_BUTTON_PRESS("OnButtonPress"),
    ON_COMMAND("OnCommand"),
    ON_AUDIO_PASS_THRU("OnAudioPassThru"),
    ON_DRIVER_DISTRACTION("OnDriverDistraction"),
    ON_PERMISSIONS_CHANGE("OnPermissionsChange"),
    ON_VEHICLE_DATA("OnVehicleData");

    private final String mRpcName;

    FunctionID(String rpcName) {
        mRpcName = rpcName;
    }

    /** The RPC name, as the head unit names it in permission items. */
    @Override
    public String toString() {
        return mRpcName;
    }
}
