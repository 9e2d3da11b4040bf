// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import java.util.List;

/** What the head unit's screen can show. */
public class DisplayCapabilities {
    private String mDisplayName;
    private List<String> mTemplatesAvailable;


    /** Sets: the display's name. */
    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    /** Sets: the layouts SetDisplayLayout accepts. */
    public void setTemplatesAvailable(List<String> templatesAvailable) {
        mTemplatesAvailable = templatesAvailable;
    }
}
