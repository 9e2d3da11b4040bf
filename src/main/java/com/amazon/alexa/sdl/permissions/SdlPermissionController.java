package com.amazon.alexa.sdl.permissions;

import com.smartdevicelink.proxy.rpc.enums.HMILevel;

import java.util.Set;

/**
 * Tracks the head unit's RPC permissions and the app's HMI level, and tells its observers which
 * RPCs become usable or unusable.
 */
public interface SdlPermissionController {

    /**
     * Adds an observer of permission changes.
     *
     * @param observer the observer.
     */
    void addPermissionObserver(SdlPermissionObserver observer);

    /**
     * The app was unregistered from the head unit: permissions and observers are dropped.
     */
    void onAppUnregistered();

    /**
     * The app's HMI level changed.
     *
     * @param hmiLevel the new HMI level.
     */
    void updateHmiLevel(HMILevel hmiLevel);

    /**
     * The head unit sent new permissions for one RPC.
     *
     * @param rpcName the RPC name.
     * @param hmiLevels the HMI levels at which the RPC is allowed.
     * @param allowedParams the parameters allowed.
     * @param userDisallowedParams the parameters the user disallowed.
     */
    void updateRpcPermissions(String rpcName, Set<HMILevel> hmiLevels, Set<String> allowedParams,
                              Set<String> userDisallowedParams);
}
