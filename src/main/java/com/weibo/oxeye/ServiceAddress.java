package com.weibo.oxeye;

/**
 * Host and port of an app. Two addresses are equal when both host and port are.
 */
public class ServiceAddress {

    private String host;
    private int port;

    public ServiceAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * One string for one host and port, used to key maps of clients.
     */
    public String getKey() {
        return host + ":" + port;
    }

    @Override
    public int hashCode() {
        return 31 * (host == null ? 0 : host.hashCode()) + port;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServiceAddress)) {
            return false;
        }
        ServiceAddress other = (ServiceAddress) obj;
        return port == other.port && (host == null ? other.host == null : host.equals(other.host));
    }

    @Override
    public String toString() {
        return getKey();
    }
}
