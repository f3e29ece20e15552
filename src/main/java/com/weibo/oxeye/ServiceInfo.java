/*
 * Value object naming one disco service by its name, type and version. equals and hashCode both
 * use all three fields and treat nulls alike, so two ServiceInfo built from the same strings, such
 * as one built here and one decoded from a message, are equal and hash to the same map slot.
 */
package com.weibo.oxeye;

/**
 * Names one service in disco: its name, type and version.
 */
public class ServiceInfo {

    private String name;
    private ServiceType type;
    private String version;

    public ServiceInfo(String name, ServiceType type, String version) {
        this.name = name;
        this.type = type;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public ServiceType getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public int hashCode() {
        // Folds the three field hashes with multiplier 31, counting a null field as 0, so the
        // result agrees with equals.
        int result = name == null ? 0 : name.hashCode();
        result = 31 * result + (type == null ? 0 : type.hashCode());
        return 31 * result + (version == null ? 0 : version.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServiceInfo)) {
            return false;
        }
        ServiceInfo other = (ServiceInfo) obj;
        // type is compared with == since ServiceType is an enum; name and version are compared by
        // value, and two nulls count as equal.
        return type == other.type && (name == null ? other.name == null : name.equals(other.name))
                && (version == null ? other.version == null : version.equals(other.version));
    }

    @Override
    public String toString() {
        return "ServiceInfo [name=" + name + ", type=" + type + ", version=" + version + "]";
    }
}
