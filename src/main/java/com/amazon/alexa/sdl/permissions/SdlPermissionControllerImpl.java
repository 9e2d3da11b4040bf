/*
 * Tracks which RPCs, and which of their parameters, are allowed, and notifies registered observers
 * when that availability changes. Each permission is stored under an RPC name plus an optional
 * parameter, together with the HMI levels at which it is allowed, and it counts as available when
 * the current HMI level is in that set. Availability can change in two ways. A new HMI level
 * re-checks every stored entry against the old and new levels. A permission update for one RPC
 * compares each new entry with the entry it replaces at the current level. Both paths collect the
 * changes by RPC name into an available map and a not-available map, then notify available changes
 * first. Unregistering resets the level, the permissions and the observers.
 */
package com.amazon.alexa.sdl.permissions;

import com.amazon.alexa.sdl.permissions.RpcPermissions.RpcWithParam;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Tracks RPC permissions and notifies observers of permission changes.
 */
public class SdlPermissionControllerImpl implements SdlPermissionController {
    /**
     * Hold all the RPCs of interest and their detailed permissions.
     */
    private Map<RpcWithParam, RpcPermissions> mPermissionsMap;

    /**
     * Represent the type of permission change of an RPC.
     */
    enum PermissionChange {
        /**
         * Permission changes from disallowed to allowed.
         */
        ALLOWED,

        /**
         * Permission changes from allowed to disallowed.
         */
        DISALLOWED,

        /**
         * Permission remains the same.
         */
        NO_CHANGE
    }

    /**
     * The latest known hmi level.
     */
    private HMILevel mCurrentHmiLevel;

    /**
     * A set of objects that should be notified upon permission change.
     */
    private Set<SdlPermissionObserver> mPermissionObservers;

    /**
     * Lets notifyObservers run the same matching logic for both directions of change.
     */
    private interface NotifyTask {
        void notifyRpcNameOnly(SdlPermissionObserver observer, String rpcName);
        void notifyRpcWithParams(SdlPermissionObserver observer, String rpcName, Set<String> params);
    }

    private static final NotifyTask NOTIFY_RPC_AVAILABLE_TASK = new NotifyTask() {
        @Override
        public void notifyRpcNameOnly(SdlPermissionObserver observer, String rpcName) {
            // An observer that named no parameters always receives an empty set, whatever
            // parameters changed.
            observer.onRpcAvailable(rpcName, Collections.<String>emptySet());
        }

        @Override
        public void notifyRpcWithParams(SdlPermissionObserver observer, String rpcName, Set<String> params) {
            observer.onRpcAvailable(rpcName, params);
        }
    };

    private static final NotifyTask NOTIFY_RPC_NOT_AVAILABLE_TASK = new NotifyTask() {
        @Override
        public void notifyRpcNameOnly(SdlPermissionObserver observer, String rpcName) {
            observer.onRpcNotAvailable(rpcName, Collections.<String>emptySet());
        }

        @Override
        public void notifyRpcWithParams(SdlPermissionObserver observer, String rpcName, Set<String> params) {
            observer.onRpcNotAvailable(rpcName, params);
        }
    };

    /**
     * Default constructor.
     */
    public SdlPermissionControllerImpl() {
        // Starting at HMI_NONE means an entry whose levels include HMI_NONE counts as allowed as
        // soon as it is stored.
        mCurrentHmiLevel = HMILevel.HMI_NONE;
        mPermissionsMap = new HashMap<>();
        mPermissionObservers = new HashSet<>();
    }

    /**
     * The name key is created even when there is no parameter, so a name-only change appears as an
     * entry with an empty set. For example, (GetVehicleData, gps) and (GetVehicleData, speed) give
     * {GetVehicleData: {gps, speed}}.
     */
    private void addToRpcMap(Map<String, Set<String>> rpcMap, RpcWithParam rpcWithParam) {
        String rpcName = rpcWithParam.getRpcName();
        Optional<String> optParam = rpcWithParam.getRpcParam();
        if (!rpcMap.containsKey(rpcName)) {
            rpcMap.put(rpcName, new HashSet<String>());
        }
        if (optParam.isPresent()) {
            rpcMap.get(rpcName).add(optParam.get());
        }
    }

    /**
     * Builds a set of {@link RpcPermissions} objects with the specified RPC name,
     * allowed/disallowed set of parameter, and RPC parameter.
     * @param rpcName string of RPC name
     * @param rpcLevels set of {@link HMILevel} at which the RPC is allowed.
     * @param allowedParams set of RPC parameter names that can be sent with the RPC.
     * @param disallowedParams set of RPC parameter names that are not allowed with the RPC.
     * @return a set of {@link RpcPermissions} objects where each object has one parameter.
     */
    private Set<RpcPermissions> buildNewPermissions(String rpcName, Set<HMILevel> rpcLevels,
                                                    Set<String> allowedParams, Set<String> disallowedParams) {
        Set<RpcPermissions> newPermissions = new HashSet<>();
        // With no parameters at all, a single name-only entry is built; otherwise only
        // per-parameter entries are built. Disallowed parameters get an empty level set, so they
        // are available at no HMI level. Entries for parameters not named in an update stay in the
        // map unchanged.
        if (allowedParams.isEmpty() && disallowedParams.isEmpty()) {
            RpcPermissions perm = new RpcPermissions(rpcName);
            perm.setAllowedLevels(rpcLevels);
            newPermissions.add(perm);
        } else {
            for (String param : allowedParams) {
                RpcPermissions perm = new RpcPermissions(rpcName, param);
                perm.setAllowedLevels(rpcLevels);
                newPermissions.add(perm);
            }
            for (String param : disallowedParams) {
                RpcPermissions perm = new RpcPermissions(rpcName, param);
                perm.setAllowedLevels(Collections.<HMILevel>emptySet());
                newPermissions.add(perm);
            }
        }
        return newPermissions;
    }

    /**
     * For example, with allowed levels {FULL, LIMITED}, moving from BACKGROUND to FULL gives
     * ALLOWED, while moving from FULL to LIMITED gives NO_CHANGE.
     */
    private PermissionChange checkPermissionChange(Set<HMILevel> allowedLevels, HMILevel oldLevel, HMILevel newLevel) {
        if (allowedLevels.contains(oldLevel) && allowedLevels.contains(newLevel)) {
            return PermissionChange.NO_CHANGE;
        } else if (!allowedLevels.contains(oldLevel) && !allowedLevels.contains(newLevel)) {
            return PermissionChange.NO_CHANGE;
        } else if (allowedLevels.contains(oldLevel) && !allowedLevels.contains(newLevel)) {
            return PermissionChange.DISALLOWED;
        } else {
            return PermissionChange.ALLOWED;
        }
    }

    /**
     * For each changed RPC name, every observer detail with that name is checked. A detail with no
     * parameters gets a name-only call. Otherwise the changed parameters are intersected with the
     * detail's parameters, and the call is made only if the result is not empty. For example,
     * changed {gps, speed} and detail {gps} give a call with {gps}. A name-only change, which has
     * an empty parameter set, therefore never reaches details that list parameters.
     */
    private void notifyObservers(Map<String, Set<String>> rpcMap, NotifyTask notifyTask) {
        for (Map.Entry<String, Set<String>> entry : rpcMap.entrySet()) {
            String rpcName = entry.getKey();
            Set<String> paramNames = entry.getValue();
            for (SdlPermissionObserver observer : mPermissionObservers) {
                for (RpcDetail detail : observer.getInterestedRpcDetails()) {
                    if (detail.getRpcName().equals(rpcName)) {
                        Set<String> intersection = detail.getParameters();
                        if (intersection.isEmpty()) {
                            notifyTask.notifyRpcNameOnly(observer, rpcName);
                        } else {
                            intersection = Sets.intersection(paramNames, intersection);
                            if (!intersection.isEmpty()) {
                                notifyTask.notifyRpcWithParams(observer, rpcName, intersection);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void addPermissionObserver(SdlPermissionObserver observer) {
        mPermissionObservers.add(observer);
    }

    @Override
    public void onAppUnregistered() {
        // New empty collections replace the old ones, so observers must register again, and no
        // not-available notices are sent for the permissions that are dropped.
        mCurrentHmiLevel = HMILevel.HMI_NONE;
        mPermissionsMap = new HashMap<>();
        mPermissionObservers = new HashSet<>();
    }

    @Override
    public void updateHmiLevel(HMILevel hmiLevel) {
        HMILevel oldHmiLevel = mCurrentHmiLevel;
        // An unchanged level returns before any work, so repeated updates at the same level send
        // no notifications.
        if (hmiLevel != oldHmiLevel) {
            mCurrentHmiLevel = hmiLevel;
        } else {
            return;
        }
        Map<String, Set<String>> toAvailableRpcs = new HashMap<>();
        Map<String, Set<String>> toNotAvailableRpcs = new HashMap<>();
        for (RpcPermissions perm : mPermissionsMap.values()) {
            RpcWithParam rpcWithParam = perm.getRpcWithParam();
            // Each entry is judged on its own, so the same RPC name can appear in both maps when
            // its parameters change in opposite directions.
            PermissionChange status = checkPermissionChange(perm.getAllowedLevels(), oldHmiLevel, mCurrentHmiLevel);
            switch (status) {
                case ALLOWED:
                    addToRpcMap(toAvailableRpcs, rpcWithParam);
                    break;
                case DISALLOWED:
                    addToRpcMap(toNotAvailableRpcs, rpcWithParam);
                    break;
                case NO_CHANGE:
                default:
                    break;
            }
        }
        // Available changes are sent before not-available changes, in both update paths.
        notifyObservers(toAvailableRpcs, NOTIFY_RPC_AVAILABLE_TASK);
        notifyObservers(toNotAvailableRpcs, NOTIFY_RPC_NOT_AVAILABLE_TASK);
    }

    @Override
    public void updateRpcPermissions(String rpcName, Set<HMILevel> rpcLevels,
                                     Set<String> allowedParams, Set<String> disallowedParams) {
        // create a set of RpcPermissions objects
        Set<RpcPermissions> newRpcPermissions = buildNewPermissions(rpcName, rpcLevels, allowedParams, disallowedParams);
        Map<String, Set<String>> toAvailableRpcs = new HashMap<>();
        Map<String, Set<String>> toNotAvailableRpcs = new HashMap<>();
        for (RpcPermissions perm : newRpcPermissions) {
            RpcWithParam rpcWithParam = perm.getRpcWithParam();
            // The new entry replaces the old one whatever the outcome, and previousPerm is null
            // the first time this name and parameter pair is seen.
            RpcPermissions previousPerm = mPermissionsMap.get(rpcWithParam);
            mPermissionsMap.put(rpcWithParam, perm);
            PermissionChange status = checkPermissionChange(perm, previousPerm, mCurrentHmiLevel);
            switch (status) {
                case ALLOWED:
                    addToRpcMap(toAvailableRpcs, rpcWithParam);
                    break;
                case DISALLOWED:
                    addToRpcMap(toNotAvailableRpcs, rpcWithParam);
                    break;
                case NO_CHANGE:
                default:
                    break;
            }
        }
        notifyObservers(toAvailableRpcs, NOTIFY_RPC_AVAILABLE_TASK);
        notifyObservers(toNotAvailableRpcs, NOTIFY_RPC_NOT_AVAILABLE_TASK);
    }

    /**
     * Both entries are compared only at the current level. For example, an old set {FULL} and a
     * new empty set give DISALLOWED at FULL and NO_CHANGE at NONE. An entry seen for the first
     * time can only give ALLOWED or NO_CHANGE.
     */
    private PermissionChange checkPermissionChange(RpcPermissions newPerm, RpcPermissions oldPerm, HMILevel hmiLevel) {
        if (oldPerm == null) {
            Set<HMILevel> allowedLevels = newPerm.getAllowedLevels();
            if (allowedLevels.contains(hmiLevel)) {
                return PermissionChange.ALLOWED;
            } else {
                return PermissionChange.NO_CHANGE;
            }
        }

        Set<HMILevel> oldAllowedLevels = oldPerm.getAllowedLevels();
        Set<HMILevel> newAllowedLevels = newPerm.getAllowedLevels();

        if (oldAllowedLevels.contains(hmiLevel) && !newAllowedLevels.contains(hmiLevel)) {
            return PermissionChange.DISALLOWED;
        } else if (!oldAllowedLevels.contains(hmiLevel) && newAllowedLevels.contains(hmiLevel)) {
            return PermissionChange.ALLOWED;
        } else {
            return PermissionChange.NO_CHANGE;
        }
    }
}
