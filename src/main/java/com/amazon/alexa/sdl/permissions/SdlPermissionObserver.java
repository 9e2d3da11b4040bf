package com.amazon.alexa.sdl.permissions;

import java.util.Set;

/**
 * Told when RPCs (and their parameters) that it is interested in become usable or stop being
 * usable at the app's current HMI level.
 */
public interface SdlPermissionObserver {

    /**
     * @return the RPCs and parameters this observer wants to hear about.
     */
    Set<RpcDetail> getInterestedRpcDetails();

    /**
     * An RPC became usable.
     *
     * @param rpc the RPC name.
     * @param params the parameters that became usable; empty when the RPC itself is meant.
     */
    void onRpcAvailable(String rpc, Set<String> params);

    /**
     * An RPC stopped being usable.
     *
     * @param rpc the RPC name.
     * @param params the parameters that stopped being usable; empty when the RPC itself is meant.
     */
    void onRpcNotAvailable(String rpc, Set<String> params);
}
