/*
 * One server's client, exposing a proxy of the service interface, its address and health, and
 * listeners told when its health changes.
 */
package com.weibo.oxeye.client;

import com.weibo.oxeye.ServiceAddress;

public interface Client<T> {

    ServiceAddress getServiceAddress();

    boolean isHealthy();

    T getProxy();

    void close();

    void addHealthyListener(ClientHealthyListener<T> listener);

    interface ClientHealthyListener<T> {
        void onHealthy(Client<T> client);

        void onUnhealthy(Client<T> client);
    }

}
