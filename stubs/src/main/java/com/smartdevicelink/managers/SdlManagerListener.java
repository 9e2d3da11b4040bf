// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.managers;

import com.smartdevicelink.managers.lifecycle.LifecycleConfigurationUpdate;
import com.smartdevicelink.proxy.rpc.enums.Language;
import com.smartdevicelink.util.SystemInfo;

/** The app's view of an SdlManager's life. Every call comes on the main thread. */
public interface SdlManagerListener {
    /** The app is registered with the head unit and may send requests. */
    void onStart();

    /** The manager has closed: disposed by the app or the head unit went away. */
    void onDestroy();

    /** Starting failed, for example because the head unit refused the registration. */
    void onError(String info, Exception e);

    /** Asks whether the app's registration should change for the head unit's language; null keeps it. */
    LifecycleConfigurationUpdate managerShouldUpdateLifecycle(Language language, Language hmiLanguage);

    /** Tells what the head unit is; returning false ends the connection. */
    boolean onSystemInfoReceived(SystemInfo systemInfo);
}
