package com.amazon.alexa.sdl.permissions;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;

import java.util.HashSet;
import java.util.Set;

/**
 * Includes the allowed permissions for the RPC.
 */
public class RpcPermissions {
    /**
     * Hold a {@link RpcWithParam} object.
     */
    private final RpcWithParam mRpcWithParam;

    /**
     * Holds allowed {@link HMILevel} of the RPC.
     */
    private final Set<HMILevel> mAllowedLevels;

    /**
     * Constructor to only specify the RPC name with no specific parameter.
     * @param rpcName name of the RPC.
     */
    public RpcPermissions(String rpcName) {
        // No parameter, so this permission covers the RPC as a whole.
        this(rpcName, null);
    }

    /**
     * Constructor to specify the RPC name with a specific parameter.
     * @param rpcName name of the RPC.
     * @param rpcParam name of the parameter included in the RPC.
     */
    public RpcPermissions(String rpcName, String rpcParam) {
        mRpcWithParam = new RpcWithParam(rpcName, rpcParam);
        // Starts empty, so a new permission is allowed at no HMI level until setAllowedLevels is
        // called.
        mAllowedLevels = new HashSet<>();
    }

    public Set<HMILevel> getAllowedLevels() {
        // avoid client from modifying state of this object.
        return ImmutableSet.copyOf(mAllowedLevels);
    }

    public RpcWithParam getRpcWithParam() {
        return mRpcWithParam;
    }

    /**
     * Sets the HMI levels at which the RPC is allowed.
     * @param allowedLevels A collection of HMI levels.
     */
    public void setAllowedLevels(Set<HMILevel> allowedLevels) {
        // Replaces rather than merges: the given set fully overrides any earlier levels.
        mAllowedLevels.clear();
        mAllowedLevels.addAll(allowedLevels);
    }

    /**
     * Class used to hold an RPC and one of its parameter (optional).
     */
    public static class RpcWithParam {
        /**
         * Hold the RPC name.
         */
        private final String mRpcName;

        /**
         * Hold the RPC parameter name.
         */
        private final Optional<String> mRpcParam;

        /**
         * Constructor to only specify the RPC name and no parameter name.
         * @param rpcName name of the RPC.
         */
        RpcWithParam(String rpcName) {
            this(rpcName, null);
        }

        /**
         * Constructor to specify both RPC name and parameter name.
         * @param rpcName name of the RPC.
         * @param rpcParam name of the parameter included in the RPC. null for no parameter name.
         */
        RpcWithParam(String rpcName, String rpcParam) {
            mRpcName = rpcName;
            // A null parameter becomes absent, so the name-only key and a parameter key for the
            // same RPC are distinct map keys.
            mRpcParam = Optional.fromNullable(rpcParam);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            RpcWithParam that = (RpcWithParam) o;

            if (!mRpcName.equals(that.mRpcName)) {
                return false;
            }
            // Absent equals only absent, so ("A") and ("A", "p") never match.
            return mRpcParam.equals(that.mRpcParam);
        }

        String getRpcName() {
            return mRpcName;
        }

        Optional<String> getRpcParam() {
            return mRpcParam;
        }

        @Override
        public int hashCode() {
            int result = mRpcName.hashCode();
            result = 31 * result + mRpcParam.hashCode();
            return result;
        }
    }
}
