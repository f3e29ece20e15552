package com.weibo.oxeye;

import com.weibo.oxeye.disco.AppInfo;
import com.weibo.oxeye.protocol.CommandHandler;
import com.weibo.oxeye.protocol.ConnectionListener;

import java.util.List;

/**
 * Connection to the disco service for one app. ClientBase and ServerBase call register from
 * onConnected, so registration follows every connect.
 */
public interface AbstractService {
    
    public void registerCommandHandler(CommandHandler commandHandler);
    public void addConnectionListener(ConnectionListener connectionListener);
    
    /**
     * start the client inside a thread.
     */
    public void start();
    
    /**
     * register a client OR a server.
     */
    public void register(AppInfo appInfo);
    
    /**
     * Lookup the applications of the own service.
     */
    public List<AppInfo> lookup();
    
    /**
     * wait for the connection to be ok; if <code>isBlock</code> is false, wait only once
     * @param isBlock
     * @return whether the connection is ok
     */
    public boolean ping(boolean isBlock);
    
    /**
     * Sends the given app info to disco through the same connection as register.
     */
    public void update(AppInfo appInfo);
    
    /**
     * Lookup registered applications for the service of the provided appInfo.
     */
    public List<AppInfo> lookup(AppInfo appInfo);
    
}
