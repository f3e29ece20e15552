/*
 * init prepares the factory, and getClient returns a proxy of the service interface.
 */
package com.weibo.oxeye.client;

public interface ClientFactory<T> {

    void init();

    T getClient();
}
