/*
 * Opens a Connection to one address with a timeout, whenever the pool needs another one.
 */
package com.weibo.oxeye.client;

import com.weibo.oxeye.ServiceAddress;

public interface ConnectionCreator<T> {

    Connection<T> newConnectoin(ServiceAddress address, int timeout);

}
