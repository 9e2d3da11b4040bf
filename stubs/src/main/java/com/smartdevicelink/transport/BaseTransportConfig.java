// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.transport;

/** Says how SdlManager reaches the head unit. */
public abstract class BaseTransportConfig {
}
