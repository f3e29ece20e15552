package com.weibo.oxeye.disco;

import com.weibo.oxeye.ServiceAddress;
import com.weibo.oxeye.ServiceInfo;

/**
 * One app known to disco: the service it belongs to, whether it is a client or a server, its
 * status, its address (servers only) and the id of its disco connection.
 */
public class AppInfo {

    public static enum Type {
        CLIENT, SERVER
    }

    /**
     * Sent by name. Clients keep the address of a WORKING server only.
     */
    public static enum Status {
        WORKING, STOPPED
    }

    private ServiceInfo serviceInfo;
    private Type type;
    private Status status;
    private ServiceAddress address;
    private String connId;

    public AppInfo() {
    }

    public AppInfo(ServiceInfo serviceInfo, Type type) {
        this.serviceInfo = serviceInfo;
        this.type = type;
    }

    public ServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    public void setServiceInfo(ServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public ServiceAddress getAddress() {
        return address;
    }

    public void setAddress(ServiceAddress address) {
        this.address = address;
    }

    public String getConnId() {
        return connId;
    }

    public void setConnId(String connId) {
        this.connId = connId;
    }

    @Override
    public String toString() {
        return "AppInfo [serviceInfo=" + serviceInfo + ", type=" + type + ", status=" + status
                + ", address=" + address + ", connId=" + connId + "]";
    }
}
