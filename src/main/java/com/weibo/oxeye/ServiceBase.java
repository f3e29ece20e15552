package com.weibo.oxeye;

import com.weibo.oxeye.disco.AppInfo;
import com.weibo.oxeye.disco.DiscoConnection;
import com.weibo.oxeye.protocol.CommandHandler;
import com.weibo.oxeye.protocol.ConnectionListener;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A facade class for user
 */
public class ServiceBase implements AbstractService{

    private static final Logger log = LoggerFactory.getLogger(ServiceBase.class);
    
    private DiscoConnection discoConnection = new DiscoConnection();
    /**
     * Seconds between wake-ups of threads waiting in ping.
     */
    private int connectInterval = 5; //TODO: move to property
    private AppInfo appInfo = null;
    private ServiceAddress discoAddress;
    
    public ServiceBase(ServiceAddress discoAddress, AppInfo appInfo){
        this.discoAddress = discoAddress;
        this.appInfo = appInfo;
    }
    
    
    private void sleep(int seconds){
        try {
            // An interrupt only cuts the sleep short.
            Thread.sleep(seconds*1000);
        } catch (InterruptedException e) {
        }
    }
    
    /**
     * Each call connects again and starts another waker thread that never ends. It is a daemon, so
     * it does not keep the JVM alive.
     */
    private void initClient(){
        this.discoConnection.connect(this.discoAddress);
        
        // periodically wake up the threads waiting in ping() once the connection is ok
        Runnable wakeWaiters = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    if (discoConnection.isOK()) {
                        synchronized (discoConnection) {
                            discoConnection.notifyAll();
                        }
                    }
                    sleep(connectInterval);
                }

            }
        };
        Thread waker = new Thread(wakeWaiters);
        waker.setDaemon(true);
        waker.start();
    }
   
    /**
     * Lookup the applications of the own service.
     */
    @Override
    public List<AppInfo> lookup(){
        // Looks up apps of this instance's own service.
        return lookup(appInfo);
    }
    
    
    /**
     * wait for the connection to be ok; if <code>isBlock</code> is false, wait only once
     * @param isBlock 
     * @return whether the connection is ok
     */
    @Override
    public boolean ping(boolean isBlock){
        // Each wait lasts at most 1 s, so waiters see the connection within about a second even
        // without a notify. When isBlock is false, there is only one such wait.
        while(!discoConnection.isOK()){
            // wait for it
            synchronized (discoConnection) {
                try {
                    log.debug("wait in ping()");
                    discoConnection.wait(1000);
                } catch (InterruptedException e) {
                }
            }
            if(!isBlock){
                break;
            }
        }
        return discoConnection.isOK();
    }

    /**
     * start the client inside a thread.
     */
    @Override
    public void start(){
        initClient();
    }
   
    public void registerCommandHandler(CommandHandler commandHandler){
        discoConnection.registerCommandHandler(commandHandler);
    }
    
    @Override
    public void addConnectionListener(ConnectionListener connectionListener){
        discoConnection.addConnectionListener(connectionListener);
    }
    
    /**
     * register a client OR a server.
     */
    @Override
    public void register(AppInfo appInfo) {
        discoConnection.register(appInfo);
    }
  
    /**
     * Lookup registered applications for the service of the provided appInfo.
     */
    @Override
    public List<AppInfo> lookup(AppInfo appInfo) {
        // Only the service info of the given app is used.
        return discoConnection.lookup(appInfo.getServiceInfo(), true);
    }
    
    @Override
    public void update(AppInfo appInfo){
        discoConnection.update(appInfo);
    }
    
}
