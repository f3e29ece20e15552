/*
 * Keeps, for one service, a client per server address learned from a discovery connection, and
 * hands out proxies of the service interface that route each call to those clients. init connects
 * to discovery and blocks until onConnected has registered this application and filled the address
 * list from a lookup; later changes arrive through updateServiceAddress. Three collections share
 * the state: addresses is the list calls are routed over, clients holds the clients of those
 * servers by key, and backClients parks clients that their health listener reported unhealthy
 * until they report healthy again. The handler chosen at construction either calls every server,
 * hashes one argument, or rotates round robin.
 */
package com.weibo.oxeye.client;

import com.googlecode.gentyref.GenericTypeReflector;
import com.weibo.oxeye.ServiceAddress;
import com.weibo.oxeye.ServiceInfo;
import com.weibo.oxeye.client.handler.UpdateCommandHandler;
import com.weibo.oxeye.disco.AppInfo;
import com.weibo.oxeye.disco.DiscoClient;
import com.weibo.oxeye.disco.DiscoConnection;
import com.weibo.oxeye.protocol.ConnectionListener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 *实现ClientFactory，管理服务的address及相关的注册和监听
 *
 * @param <T>
 */
public abstract class AbstractClientFactory<T> implements ClientFactory<T>, CommandDelegate, ConnectionListener, BaseInterface<T> {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected DiscoClient discoClient;
    protected AppInfo appInfo;
    protected ServiceAddress discoAddress;

    /**
     * Copy-on-write, so handlers can iterate or snapshot it while updates and health changes add
     * and remove entries.
     */
    private CopyOnWriteArrayList<ServiceAddress> addresses = new CopyOnWriteArrayList<ServiceAddress>();
    /**
     * Keyed by ServiceAddress.getKey(), one entry per address in addresses.
     */
    private ConcurrentHashMap<String, Client<T>> clients = new ConcurrentHashMap<String, Client<T>>();
    /**
     * Clients out of rotation after reporting unhealthy; each is kept so that its own health check
     * can bring it back through onHealthy.
     */
    private ConcurrentHashMap<String, Client<T>> backClients = new ConcurrentHashMap<String, Client<T>>();
    private Client.ClientHealthyListener<T> healthyListener;
    protected Class<T> faceClass;
    /**
     * One handler serves every proxy from getClient, so the round robin counter is shared across
     * all of them.
     */
    private InvocationHandler invocationHandler;
    /**
     * Set by onConnected and used as the monitor that init waits on.
     */
    private AtomicBoolean inited = new AtomicBoolean(false);

    /**
     * 得到继承类使用的具体类型的描述
     */
    @SuppressWarnings("unchecked")
    private Class<T> getIfaceClass() {
        // Resolves the type argument that the concrete subclass passes to BaseInterface through
        // its class hierarchy; a subclass that implements BaseInterface raw makes the
        // ParameterizedType cast throw, and an argument that is not a plain class fails the Class
        // cast.
        Type myType = getClass();
        Type baseType = GenericTypeReflector.getExactSuperType(myType, BaseInterface.class);
        ParameterizedType pBaseType = (ParameterizedType) baseType;
        assert pBaseType.getRawType() == BaseInterface.class;
        Type typeParameterForBaseInterface = pBaseType.getActualTypeArguments()[0];
        log.debug("Use thrift interface: " + typeParameterForBaseInterface);
        return (Class<T>) typeParameterForBaseInterface;
    }

    /**
     * These constructors create their own DiscoConnection, while the package-private ones take any
     * DiscoClient.
     */
    protected AbstractClientFactory(Class<T> faceClass, ServiceInfo serviceInfo, ServiceAddress discoAddr) {
        this(faceClass, serviceInfo, new DiscoConnection(), discoAddr, false, null);
    }

    protected AbstractClientFactory(Class<T> faceClass, ServiceInfo serviceInfo, ServiceAddress discoAddr, boolean multiWriter) {
        this(faceClass, serviceInfo, new DiscoConnection(), discoAddr, multiWriter, null);
    }

    protected AbstractClientFactory(Class<T> faceClass, ServiceInfo serviceInfo, ServiceAddress discoAddr, HashStrategy hashStrategy) {
        this(faceClass, serviceInfo, new DiscoConnection(), discoAddr, false, hashStrategy);
    }

    AbstractClientFactory(Class<T> faceClass, ServiceInfo serviceInfo, DiscoClient client, ServiceAddress discoAddr,
                                    boolean multiWriter) {
        this(faceClass, serviceInfo, client, discoAddr, multiWriter, null);
    }

    @SuppressWarnings("unchecked")
    AbstractClientFactory(Class<T> faceClass, ServiceInfo serviceInfo, DiscoClient discoClient, ServiceAddress discoAddr,
                          boolean multiWriter, HashStrategy hashStrategy) {
        this.appInfo = new AppInfo(serviceInfo, AppInfo.Type.CLIENT);
        this.discoAddress = discoAddr;
        this.faceClass = faceClass;
        this.discoClient = discoClient;
        // multiWriter takes precedence over hashStrategy; with neither of them, calls are spread
        // round robin.
        this.invocationHandler = multiWriter ? new MultiInvokeHandler() : hashStrategy == null ? new RoundBinInvokeHandler(): new HashInvokeHandler(hashStrategy);
        this.healthyListener = new Client.ClientHealthyListener<T>() {
            @Override
            public void onHealthy(Client<T> client) {
                // A recovered client returns to rotation only if it is still parked, so a client
                // that removeClient already dropped and closed is not revived.
                ServiceAddress addr = client.getServiceAddress();
                Client<T> oldClient = backClients.remove(addr.getKey());
                if (oldClient != null) {
                    addresses.add(addr);
                    clients.put(addr.getKey(), oldClient);
                }
            }

            @Override
            public void onUnhealthy(Client<T> client) {
                ServiceAddress addr = client.getServiceAddress();
                // Only a client still in rotation is parked; between the two removals a handler
                // can still pick this address and get ClientUnavailableException from clientOf.
                Client<T> oldClient = clients.remove(addr.getKey());
                if (oldClient != null) {
                    addresses.remove(addr);
                    backClients.put(addr.getKey(), oldClient);
                }

            }
        };
    }


    @Override
    public void init() {
        setupDiscoClient();
        // Waiting in one-second slices means a notify sent before this thread starts waiting is
        // not lost; the loop ends only once onConnected has set the flag, with no overall limit,
        // and an interrupt is rethrown wrapped in RuntimeException.
        while (!inited.get()) {
            synchronized (inited) {
                try {
                    inited.wait(1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private void setupDiscoClient() {
        // The handler and the listener are registered before connecting, so that this factory
        // receives the connected event and the address updates.
        this.discoClient.registerCommandHandler(new UpdateCommandHandler(this));
        this.discoClient.addConnectionListener(this);
        this.discoClient.connect(this.discoAddress);
    }

    @Override
    public void onClose() {

    }

    @Override
    public void onConnected() {
        // Registers as a CLIENT, as set in the constructor, and loads the server list before init
        // is released.
        this.discoClient.register(this.appInfo);
        fillServiceAddresses();
        synchronized (inited) {
            inited.set(true);
            inited.notify();
        }
    }

    @Override
    public void updateServiceAddress(AppInfo appInfo) {
        log.info("Got update: " + appInfo);
        // An unknown address gets a client only when WORKING, and a known address, parked ones
        // included, is dropped on any other status. Other combinations are ignored.
        if (clients.get(appInfo.getAddress().getKey()) == null && backClients.get(appInfo.getAddress().getKey()) == null) {
            if (appInfo.getStatus() == AppInfo.Status.WORKING) {
                // The client is put before its address is added, so a handler that sees the
                // address also finds its client.
                clients.put(appInfo.getAddress().getKey(), newClient(appInfo.getAddress()));
                addresses.add(appInfo.getAddress());
            }
        } else {
            if (appInfo.getStatus() != AppInfo.Status.WORKING) {
                this.removeClient(appInfo);
            }
        }
    }

    private void removeClient(AppInfo appInfo) {
        // A parked client has no entry in addresses, so it is closed here on its own.
        Client<T> parked = backClients.remove(appInfo.getAddress().getKey());
        if (parked != null) {
            parked.close();
        }
        // Iteration runs over a snapshot of the copy-on-write list, so removing from it inside the
        // loop does not throw.
        for (ServiceAddress addr : addresses) {
            if (addr.getKey().equals(appInfo.getAddress().getKey())) {
                addresses.remove(addr);
                Client<T> client = clients.remove(addr.getKey());
                if (client != null) {
                    client.close();
                }
            }
        }
    }

    private Client<T> newClient(ServiceAddress address) {
        Client<T> client = this.createClient(address);
        // Each client gets the same health listener, which moves it between clients and
        // backClients.
        client.addHealthyListener(this.healthyListener);
        return client;
    }

    /**
     * Builds the transport-specific client for one server; callers go through newClient so that
     * the health listener is attached.
     */
    protected abstract Client<T> createClient(ServiceAddress serviceAddress);

    /**
     * The client of a picked address; one set aside or removed since the pick is unavailable.
     */
    private Client<T> clientOf(ServiceAddress address) {
        Client<T> client = clients.get(address.getKey());
        if (client == null) {
            throw new ClientUnavailableException(address);
        }
        return client;
    }

    private void fillServiceAddresses() {
        List<AppInfo> servers = discoClient.lookup(appInfo.getServiceInfo(), true);
        if (servers != null && !servers.isEmpty()) {
            // Every listed key, parked ones included, is kept so the pruning below can tell which
            // clients to close.
            Set<String> keys = new HashSet<String>();
            List<ServiceAddress> listedAddresses = new ArrayList<ServiceAddress>();
            for (AppInfo server : servers) {
                keys.add(server.getAddress().getKey());
                // a parked client keeps its place until onHealthy brings it back
                if (backClients.containsKey(server.getAddress().getKey())) {
                    continue;
                }
                if (!clients.containsKey(server.getAddress().getKey())) {
                    // put returns a client that another thread stored under the same key
                    // meanwhile, and that one is closed so only the new client remains.
                    Client<T> client = clients.put(server.getAddress().getKey(), newClient(server.getAddress()));    // ensure latest server list clients in the map
                    if (client != null) {
                        client.close();
                    }
                }
                // Parked servers are left out of this list, so retainAll drops them from
                // addresses.
                listedAddresses.add(server.getAddress());
            }
            // Together with retainAll, this leaves addresses holding exactly the looked-up servers
            // without duplicates, keeping existing entries in order. Clients of servers no longer
            // listed are then closed.
            addresses.addAllAbsent(listedAddresses);
            addresses.retainAll(listedAddresses);
            // Pruning runs only when the sizes differ, for example addresses [A, B] against
            // clients {A, B, C} after C is no longer listed, which closes C.
            if (addresses.size() != clients.size()) {
                for (String key : clients.keySet()) {
                    if (!keys.contains(key)) {
                        Client<T> client = clients.remove(key);
                        if (client != null) {
                            client.close();
                        }
                    }
                }
            }
        } else {
            log.warn("No servers registered on " + appInfo.getServiceInfo());
        }
    }

    @Override
    public T getClient() {
        // Fails fast when no server is routable; each handler checks again per call, since servers
        // can disappear after the proxy is made.
        if (addresses.size() == 0) {
            throw new ClientUnavailableException();
        }
        // The proxy implements only faceClass, is loaded by the calling thread's context class
        // loader, and sends every call to the shared handler.
        return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { this.faceClass }, this.invocationHandler);
    }

    /**
     * Sends each call to every routable server in list order and returns the result of the last
     * call that succeeded, or null if all of them threw; a server's exception is logged rather
     * than rethrown.
     */
    public class MultiInvokeHandler implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (AbstractClientFactory.this.addresses.size() == 0) {
                throw new ClientUnavailableException();
            }
            Object result = null;
            // The iterator sees the list as it was when the loop began.
            for (ServiceAddress addr : AbstractClientFactory.this.addresses) {
                Client<T> client = clients.get(addr.getKey());
                // set aside or removed since the loop began
                if (client == null) {
                    continue;
                }
                try {
                    result = method.invoke(client.getProxy(), args);
                } catch (InvocationTargetException e) {
                    log.warn("invoke method " + method.getName() + " fail on server:" + addr + ",msg:" + e.getCause().getMessage());
                }
            }
            return result;
        }

    }

    /** 通过指定服务方法的第N个参数作为Hash的Key(N由HashStrategy的getKeyArgIndex()方法返回)，请注意要使用的参数不能传递null，否则hash将失败 */
    public class HashInvokeHandler implements InvocationHandler {

        private HashStrategy hashStrategy;
        /**
         * Used only when there is no argument at the key index.
         */
        Random random = new Random();

        public HashInvokeHandler(HashStrategy hashStrategy) {
            this.hashStrategy = hashStrategy;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                // The server is picked from one snapshot, as addresses may change meanwhile.
                ServiceAddress[] current = AbstractClientFactory.this.addresses.toArray(new ServiceAddress[0]);
                if (current.length == 0) {
                    throw new ClientUnavailableException();
                }
                // With no arguments or an index past the end, a random number from 0 to 9999
                // stands in for the hash.
                int argIndex = hashStrategy.getKeyArgIndex(), hash = 0;
                if (args == null || args.length == 0 || argIndex >= args.length) {
                    hash = random.nextInt(10000);    // 取随机
                } else {
                    hash = hashStrategy.hash(args[argIndex]);
                }
                // % keeps the sign of the hash, so abs makes it an index; a hash of -7 with 3
                // servers gives -7 % 3 = -1, so index 1.
                int i = Math.abs(hash % current.length);
                Client<T> client = clientOf(current[i]);
                return method.invoke(client.getProxy(), args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so that the proxy caller sees the service's own
                // exception.
                throw e.getCause();
            } catch (UndeclaredThrowableException e) {
                // A proxy throwing a checked exception that the method does not declare arrives
                // wrapped like this, and its cause is rethrown.
                throw e.getCause();
            }
        }
    }

    public class RoundBinInvokeHandler implements InvocationHandler {

        /**
         * Shared by every proxy from this factory; each call takes the next count.
         */
        private AtomicInteger invokeTimes = new AtomicInteger(0);

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                ServiceAddress[] current = AbstractClientFactory.this.addresses.toArray(new ServiceAddress[0]);
                if (current.length == 0) {
                    throw new ClientUnavailableException();
                }
                // The counter is reset before it overflows, but concurrent calls can still pass
                // the reset, so abs keeps the index from going negative.
                if(invokeTimes.get() == Integer.MAX_VALUE){
                    invokeTimes.set(0);
                }
                // A counter of 7 with 3 servers picks index 1; the modulus uses the size of this
                // snapshot, so adding or removing servers shifts which server each count maps to.
                int index = Math.abs(invokeTimes.getAndIncrement() % current.length);
                Client<T> client = clientOf(current[index]);
                return method.invoke(client.getProxy(), args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            } catch (UndeclaredThrowableException e) {
                throw e.getCause();
            }
        }

    }

}
