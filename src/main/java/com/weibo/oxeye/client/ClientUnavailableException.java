/*
 * Signals that no client can serve a call; the address form names the server that could not, and
 * the other form means no server was routable.
 */
package com.weibo.oxeye.client;

import com.weibo.oxeye.ServiceAddress;

public class ClientUnavailableException extends OxeyeClientException {

    ServiceAddress address;

    private static final long serialVersionUID = 7679297717936991121L;

    public ClientUnavailableException(ServiceAddress address) {
        super("service " + address.toString() + " 'client is unavailable.");
        this.address = address;
    }

    public ClientUnavailableException() {
        super("service client is unavailable.");
    }

}
