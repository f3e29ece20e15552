/*
 * A Client for one server address whose calls borrow a Connection from a commons-pool
 * GenericObjectPool, run the method on that connection's client, and hand the connection back.
 * getProxy returns a proxy whose handler works through get and put: get refuses while the client
 * is unhealthy and records a failure when borrowing fails, while put gives back healthy
 * connections and records a success. The inherited health check borrows and returns one connection
 * to decide whether an unhealthy client may recover. close stops that check and then clears and
 * closes the pool.
 */
package com.weibo.oxeye.client;

import com.weibo.oxeye.ServiceAddress;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.NoSuchElementException;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于连接池管理的client实现
 *
 * @param <T>
 */
public class PoolClient<T> extends AbstractClient<T> {

    /**
     * Limits handed to the pool below; MAXWAIT is also passed to each new connection as its
     * timeout.
     */
    public static final int DEFAULT_POOLCONFIG_MAXACTIVE = 10;
    public static final int DEFAULT_POOLCONFIG_MAXIDLE = 5;
    public static final int DEFAULT_POOLCONFIG_MINIDLE = 1;
    public static final int DEFAULT_POOLCONFIG_MAXWAIT = 2000;

    private static final Logger log = LoggerFactory.getLogger(PoolClient.class);

    private GenericObjectPool pool;
    private ServiceAddress address;
    private Class<T> interfaceClass;

    public PoolClient(Class<T> interfaceClass, ServiceAddress serviceAddress, ConnectionCreator<T> connCreator) {
        this(interfaceClass, serviceAddress, connCreator, DEFAULT_MAX_ALLOWABLE_FAILURES, DEFAULT_CHECK_INTERVAL);
    }

    public PoolClient(Class<T> interfaceClass, ServiceAddress serviceAddress, ConnectionCreator<T> connCreator, int maxAllowableFailures, int checkInterval) {
        super(maxAllowableFailures, checkInterval);
        this.address = serviceAddress;
        this.interfaceClass = interfaceClass;
        GenericObjectPool.Config poolConfig = new GenericObjectPool.Config();
        poolConfig.maxActive = DEFAULT_POOLCONFIG_MAXACTIVE;
        poolConfig.maxIdle = DEFAULT_POOLCONFIG_MAXIDLE;
        poolConfig.minIdle = DEFAULT_POOLCONFIG_MINIDLE;
        poolConfig.maxWait = DEFAULT_POOLCONFIG_MAXWAIT;
        // The pool calls validateObject, that is Connection.isHealthy, both when a connection is
        // lent and when it comes back, and it destroys connections that fail.
        poolConfig.testOnBorrow = true;
        poolConfig.testOnReturn = true;
        // With lifo off, the idle connection that has waited longest is lent first, so use cycles
        // through all of them.
        poolConfig.lifo = false;
        // When every connection is lent out, borrowObject blocks for up to maxWait and then throws
        // NoSuchElementException, which get counts as a failure.
        poolConfig.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
        this.pool = new GenericObjectPool(new ConnectionObjectFactory<T>(connCreator, serviceAddress, DEFAULT_POOLCONFIG_MAXWAIT), poolConfig);
    }

    @Override
    public T getProxy() {
        // Each call makes a new proxy and handler, all of them sharing this client's pool.
        return (T) Proxy.newProxyInstance(PoolClient.class.getClassLoader(), new Class[] { interfaceClass }, new PoolInvokeHandler());
    }

    private Connection<T> get() {
        // An unhealthy client refuses at once, without touching the pool or counting a failure;
        // only check() can bring it back.
        if (this.isHealthy()) {
            try {
                return (Connection<T>) pool.borrowObject();
            } catch (NoSuchElementException e) {
                this.didFail();
                throw new ClientUnavailableException(address);
            } catch (Exception e) {
                this.didFail();
                log.warn(e.getMessage());
                throw new ClientUnavailableException(address);
            }
        } else {
            throw new ClientUnavailableException(address);
        }
    }

    private void put(Connection<T> conn) {
        // Only a connection that is still healthy goes back to the pool and counts as a success.
        // A failed one is destroyed, so the pool stops counting it as borrowed.
        try {
            if (conn.isHealthy()) {
                pool.returnObject(conn);
                this.didSucces();
            } else {
                pool.invalidateObject(conn);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public class PoolInvokeHandler implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Connection<T> conn = null;
            try {
                // If get throws, conn stays null, so the finally block has nothing to give back.
                conn = get();
                return method.invoke(conn.getClient(), args);
            } catch (InvocationTargetException e) {
                // a transport error leaves the socket broken, so the connection is not used again
                if (e.getCause() instanceof TTransportException) {
                    conn.markField();
                }
                throw e.getCause();
            } catch (UndeclaredThrowableException e) {
                throw e.getCause();
            } catch (OxeyeClientException e) {
                throw e;
            } catch (Exception e) {
                log.error("Invoke Unexpect Error:" + e.getMessage(), e);
                throw e;
            } finally {
                if (conn != null) {
                    put(conn);
                }
            }
        }
    }

    @Override
    protected boolean check() {
        try {
            if (log.isDebugEnabled()) {
                log.debug("check:" + this.address);
            }
            Object obj = pool.borrowObject();
            pool.returnObject(obj);
            if (log.isDebugEnabled()) {
                log.debug("check-success:" + this.address);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void close() {
        try {
            // Stopping the check first keeps it from borrowing from a closed pool; clear then
            // destroys the idle connections.
            super.close();
            this.pool.clear();
            this.pool.close();
        } catch (Exception e) {
            log.warn("PoolClient-close-error:" + e.getMessage(), e);
        }
    }

    @Override
    public ServiceAddress getServiceAddress() {
        return this.address;
    }
}
