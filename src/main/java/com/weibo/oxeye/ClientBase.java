package com.weibo.oxeye;

import com.weibo.oxeye.client.CommandDelegate;
import com.weibo.oxeye.client.handler.UpdateCommandHandler;
import com.weibo.oxeye.disco.AppInfo;
import com.weibo.oxeye.protocol.ConnectionListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thrift client wrapper for use with disco
 */
public class ClientBase implements CommandDelegate, InvocationHandler, ConnectionListener{
    
    private static final Logger log = LoggerFactory.getLogger(ClientBase.class);
    
    private AbstractService service;
    private AppInfo appInfo = new AppInfo();
    private AtomicBoolean isClientOK = new AtomicBoolean(false);
    private List<ServiceAddress> serviceAddressesBackup = null;
    private List<ServiceAddress> serviceAddresses = Collections.
            synchronizedList(new ArrayList<ServiceAddress>());
    private Class<?> clientClass; // the xxx$Client class
    
    // if generate thrift file by thrift tool, the real client is a inner class this.client is it 
    Object client;   //in most case, DON'T use this
    
    /**
     * Starts the disco connection at once, so lookups and updates may arrive before newClient is
     * called.
     */
    public ClientBase(ServiceAddress discoAddress, ServiceInfo info){
        appInfo.setServiceInfo(info);
        appInfo.setType(AppInfo.Type.CLIENT);
        
        // connect to disco
        service = new ServiceBase(discoAddress, appInfo);
        
        // add a handler to this service
        service.registerCommandHandler(new UpdateCommandHandler(this));
        // Added before start, so onConnected registers and refills addresses on every connect,
        // including the first.
        service.addConnectionListener(this);
        
        // start connect to disco
        service.start();
    }
    
    

    /**
     * check whether the generate is correct, would throw an exception if fail
     */
    private Class<?> getThriftIfaceClass(Class<?> clientClass) throws ClassNotFoundException{
        // The client class must be nested, with a '$' in its name. For example, "a.b.Foo$Client"
        // gives "a.b.Foo$Iface".
        String ifaceClassName = clientClass.getName().substring(0, 
                clientClass.getName().indexOf('$')) + "$Iface";
        return Class.forName(ifaceClassName);
    }


    /**
     * create a new client proxy which is a dynamic proxy 
     */
    @SuppressWarnings("unchecked")
    public <T>T newClient(Class<T> clientClass){
        // Stored for every proxy of this instance, so a later newClient call changes the class
        // used on reconnect.
        this.clientClass = clientClass;
        Class<?> ifaceClass;
        try {
            ifaceClass = getThriftIfaceClass(clientClass);
        } catch (ClassNotFoundException e) {
            throw new OxeyeException("clientClass:" + clientClass.getName()
                    + " is not a thrift generated class.");
        }
        // The proxy implements only the Iface, so every call lands in invoke.
        return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), 
                new Class<?>[]{ifaceClass}, this);
    }
    
    /**
     * grab the addressed from disco client 
     */
    private List<ServiceAddress> grabServiceAddress(){
        // Blocks until the disco connection is up.
        service.ping(true); // block wait
        List<ServiceAddress> ret = new ArrayList<ServiceAddress>();
        List<AppInfo> appInfoList = service.lookup();
        if(appInfoList!=null){
            for(AppInfo info: appInfoList){
                // Only WORKING apps are kept. A null lookup gives an empty list.
                if(info.getStatus() == AppInfo.Status.WORKING){
                    ret.add(info.getAddress());
                }
            }
            return ret;
        }else{
            return ret;
        }
    }
    
    /**
     * get more service addresses 
     */
    private void fillServiceAddresses(){
        serviceAddresses= Collections.synchronizedList(grabServiceAddress());
        log.debug("got service addresses:");
        for(ServiceAddress addr: serviceAddresses){
            log.debug(addr.toString());
        }
        // The last non-empty list is kept as a backup for when disco reports no working address.
        if(!serviceAddresses.isEmpty()){
            serviceAddressesBackup = new ArrayList<ServiceAddress>(serviceAddresses);
            synchronized (serviceAddressesBackup) {
                log.debug("backup service addresses ");
                for(ServiceAddress addr: serviceAddressesBackup){
                    log.debug(addr.toString());
                }   
            }
      
        }else{
            if(serviceAddressesBackup != null){
                // A copy of the backup, so addresses later taken by getServiceAddress stay in the
                // backup.
                serviceAddresses = Collections.synchronizedList(new ArrayList<ServiceAddress>(serviceAddressesBackup));
            }
        }
    }
    
    /**
     * grab a  service address from array. if null, invoke grab again
     */
    private ServiceAddress getServiceAddress(){
        if(serviceAddresses == null || serviceAddresses.isEmpty()){
            fillServiceAddresses();
            if(serviceAddresses.isEmpty()){
                return null;
            }
        }
        // Random pick, then removed, so each address is tried once until the list is refilled.
        // With size 3 the index is 0, 1 or 2. The list's lock keeps updates out between the pick
        // and the removal.
        List<ServiceAddress> addresses = serviceAddresses;
        synchronized (addresses) {
            if(addresses.isEmpty()){
                return null;
            }
            int index = (int) (Math.random() * addresses.size());
            ServiceAddress address = addresses.get(index);
            addresses.remove(index);
            return address;
        }
    }

    /**
     * make sure we have client
     */
    private boolean checkClient(){
        if(!isClientOK.get()){
            synchronized (isClientOK) {
                // a thread that waited here finds the client already rebuilt
                if(!isClientOK.get()){
                    // reconnect client; the one that went bad stays until then, and its socket
                    // is closed
                    Object newClient = newInstanceOfThrfitClient(clientClass);
                    if(newClient == null){
                        log.warn("can not get client instance.");
                    }else{
                        if(client != null){
                            ((TServiceClient) client).getInputProtocol().getTransport().close();
                        }
                        client = newClient;
                        isClientOK.set(true);
                    }
                }
            }
        }
        return isClientOK.get();
    }
    
    /**
     * invoke any method cross the thrift
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object o = null;
        if(checkClient()){
            // Calls are serialized because all proxies share one client and one socket.
            synchronized (client) {
                try {
                    o = method.invoke(client, args);
                } catch (InvocationTargetException e) {
                    // Any exception from the call marks the client bad, so the next call
                    // reconnects to another address. The cause is rethrown instead of the
                    // reflection wrapper.
                    isClientOK.set(false);
                    throw e.getCause();
                }
                return o;
            }
        }else{
            log.warn("Client is not ok.");
            // Callers get null. For a primitive return type the proxy throws NullPointerException
            // instead.
            return null;
        }
    }
    
    
    /**
     * create  a thrift client
     */
    @SuppressWarnings("unchecked")
    public <T>T newInstanceOfThrfitClient(Class<T> clientClass){
        ServiceAddress addr = getServiceAddress();
        if(addr != null){
            // Synchronous socket. If it fails to open, the method returns null.
            TTransport transport = new TSocket(addr.getHost(), addr.getPort()); // TODO: in async mode
            try {
                transport.open();
            } catch (TTransportException e1) {
                e1.printStackTrace();
                return null;
            }
            TProtocol protocol = new TBinaryProtocol(transport);
            
            try {
                // Relies on thrift-generated clients having a constructor that takes a TProtocol.
                Constructor<?> constructor = clientClass.getConstructor(TProtocol.class);
                try {   
                    return (T) constructor.newInstance(protocol);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            } catch (SecurityException e) {
                throw new OxeyeException(e);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            // construction failed, so the socket opened above is closed
            transport.close();
        }
        // Null when there is no address, the open fails, or construction fails.
        return null;
    }
    
 
   /**
    * update a service addresses.
    */
    @Override
    public void updateServiceAddress(AppInfo updateAppInfo) {
        //TODO: add a priority support
        log.debug(" Got update " + updateAppInfo.toString());
        // Updates for other services are ignored.
        if(! updateAppInfo.getServiceInfo().equals(appInfo.getServiceInfo())){
            log.error("invalid update.");
            return;
        }
        ServiceAddress addr = updateAppInfo.getAddress();
        // WORKING adds the address, even one already listed. Any other status removes it.
        switch (updateAppInfo.getStatus()) {
        case WORKING:
            log.debug(" add " + addr);
            serviceAddresses.add(addr);
            break;
        default:
            log.debug(" remove " + addr);
            serviceAddresses.remove(addr);
            break;
        }
    }



    
    /**
     * do nothing on close
     */
    @Override
    public void onClose() {}

    @Override
    public void onConnected() {
        service.register(appInfo);
        fillServiceAddresses(); // 在重新连接后补全服务地址.
    }
}
