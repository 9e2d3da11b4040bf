package com.amazon.alexa.sdl.permissions;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

/**
 * Includes information about interested RPC.
 */
public class RpcDetail {
    private final String mRpcName;
    private final Set<String> mParameters;

    /**
     * Constructor to include RPC name only.
     * @param rpcName name of the RPC.
     */
    public RpcDetail(String rpcName) {
        // An empty parameter set makes this a name-only detail, which the controller notifies of
        // every change to that RPC.
        this(rpcName, Collections.<String>emptySet());
    }

    /**
     * Constructor to include RPC name and a set of parameter names.
     * @param rpcName name of the RPC.
     * @param params names of interested parameters included in the RPC.
     */
    public RpcDetail(String rpcName, Set<String> params) {
        Preconditions.checkNotNull(rpcName);
        // Blank or whitespace-only names are rejected with IllegalArgumentException; a null name
        // fails on the line above.
        Preconditions.checkArgument(!rpcName.trim().equals(""));
        mRpcName = rpcName;
        // The copy keeps this detail unchanged whatever the caller later does to its set. A null
        // params set throws here.
        mParameters = ImmutableSet.copyOf(params);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RpcDetail rpcDetail = (RpcDetail) o;

        if (!mRpcName.equals(rpcDetail.mRpcName)) {
            return false;
        }
        // Equal only when the name and the whole parameter set match; parameter order plays no
        // part.
        return mParameters.equals(rpcDetail.mParameters);
    }

    public Set<String> getParameters() {
        return mParameters;
    }

    public String getRpcName() {
        return mRpcName;
    }

    @Override
    public int hashCode() {
        int result = mRpcName.hashCode();
        result = 31 * result + mParameters.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "RpcDetail{" +
                "mRpcName='" + mRpcName + '\'' +
                ", mParameters=" + mParameters +
                '}';
    }
}
