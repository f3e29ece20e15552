/*
 * Adapts Connection to the commons-pool object lifecycle for one address. makeObject opens a
 * connection through the creator, activateObject calls ensureOpen before the connection is lent,
 * validateObject answers with the connection's health, and destroyObject closes it.
 */
package com.weibo.oxeye.client;

import com.weibo.oxeye.ServiceAddress;

import org.apache.commons.pool.BasePoolableObjectFactory;

class ConnectionObjectFactory<T> extends BasePoolableObjectFactory {

    private ConnectionCreator<T> connCreator;
    private ServiceAddress address;
    private int timeout;
    private boolean available;

    public ConnectionObjectFactory(ConnectionCreator<T> connCreator, ServiceAddress address, int timeout) {
        super();
        this.connCreator = connCreator;
        this.timeout = timeout;
        this.address = address;
    }

    @Override
    public void destroyObject(Object obj) throws Exception {
        Connection<T> conn = (Connection<T>) obj;
        conn.close();
    }

    @Override
    public boolean validateObject(Object obj) {
        Connection<T> conn = (Connection<T>) obj;
        return conn.isHealthy();
    }

    @Override
    public void activateObject(Object obj) throws Exception {
        Connection<T> conn = (Connection<T>) obj;
        conn.ensureOpen();
    }

    /**
     * A returned connection keeps its state as it is.
     */
    @Override
    public void passivateObject(Object obj) throws Exception {

    }

    @Override
    public Object makeObject() throws Exception {
        // timeout is the value PoolClient passes in, its maxWait of 2000 ms.
        return connCreator.newConnectoin(address, timeout);
    }

    public boolean available() {
        return available;
    }
}
