// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import java.util.List;

/** What the head unit's screen can show. */
public class DisplayCapabilities {
    private String mDisplayName;
    private List<String> mTemplatesAvailable;


    /** The display's name. */
    public String getDisplayName() {
        return mDisplayName;
    }

    /** Sets: the display's name. */
    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    /** The layouts SetDisplayLayout accepts. */
    public List<String> getTemplatesAvailable() {
        return mTemplatesAvailable;
    }

    /** Sets: the layouts SetDisplayLayout accepts. */
    public void setTemplatesAvailable(List<String> templatesAvailable) {
        mTemplatesAvailable = templatesAvailable;
    }
}
