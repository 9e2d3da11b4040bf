// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.managers.lifecycle;

/**
 * A change of the app's registration (name, voice names) for a head unit language. The app never
 * asks for one, so it carries nothing.
 */
public class LifecycleConfigurationUpdate {
}
