/*
 * Holds one capability entry as an immutable value whose type is always ACCEPTED_TYPE and whose
 * interface name and version must be non-null, serialized by Gson under the keys type, interface
 * and version. COMPARATOR, equals and hashCode all read the same three fields, so two capabilities
 * compare as 0 exactly when they are equal.
 */
package com.amazon.alexa.voice.core.capabilities;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

/**
 * A value class representing the name and version of a
 * device capability interface.
 */
public final class Capability {

    /**
     * Orders by type, then interface name, then version, each compared lexicographically as a
     * string, so version "10" sorts before "9".
     */
    public static final Comparator<Capability> COMPARATOR = new Comparator<Capability>() {
        @Override
        public int compare(final Capability left, final Capability right) {
            int comparison = left.type.compareTo(right.type);
            if (comparison != 0) {
                return comparison;
            }

            comparison = left.interfaceName.compareTo(right.interfaceName);
            if (comparison != 0) {
                return comparison;
            }

            return left.version.compareTo(right.version);
        }
    };

    /**
     * The type field accepted by the payload.
     */
    public static final String ACCEPTED_TYPE = "AlexaInterface";

    @SerializedName("type") private final String type;

    @SerializedName("interface") private final String interfaceName;

    @SerializedName("version") private final String version;

    public Capability(final String interfaceName,
                      final String version) {
        this.type = ACCEPTED_TYPE;
        // A null argument throws NullPointerException here, which lets equals, hashCode and
        // COMPARATOR dereference the fields without null checks.
        this.interfaceName = Preconditions.checkNotNull(interfaceName);
        this.version = Preconditions.checkNotNull(version);
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) return true;
        // Can safely cast to Capability class
        if (o == null || this.getClass() != o.getClass()) return false;

        final Capability that = (Capability)o;

        if (!this.type.equals(that.type)) return false;
        if (!this.interfaceName.equals(that.interfaceName)) return false;
        return this.version.equals(that.version);
    }

    @Override
    public final int hashCode() {
        int result = type.hashCode();
        result = 31 * result + interfaceName.hashCode();
        result = 31 * result + version.hashCode();
        return result;
    }
}
