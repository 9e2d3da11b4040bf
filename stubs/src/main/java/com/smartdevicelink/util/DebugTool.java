// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.util;

/** Switches the library's debug logging on. */
public final class DebugTool {
    private static volatile boolean sEnabled;

    private DebugTool() {
    }

    /** Turns debug logging on for the rest of the process. */
    public static void enableDebugTool() {
        sEnabled = true;
    }

    /** Whether debug logging is on. */
    public static boolean isDebugEnabled() {
        return sEnabled;
    }
}
