/*
 * Operations of a disco registry client. It connects to disco, receives pushed commands through
 * registered handlers and watches connection events. It also registers and looks up apps and acts
 * on them by connection id.
 */
package com.weibo.oxeye.disco;

import com.weibo.oxeye.ServiceAddress;
import com.weibo.oxeye.ServiceInfo;
import com.weibo.oxeye.protocol.CommandHandler;
import com.weibo.oxeye.protocol.CommandMessage;
import com.weibo.oxeye.protocol.ConnectionListener;

import java.util.List;

/**
 * A client of the disco registry server.
 */
public interface DiscoClient {

    public void connect(ServiceAddress addr);

    /**
     * Handles a command that disco sends on this connection.
     */
    public void registerCommandHandler(CommandHandler handler);

    public void addConnectionListener(ConnectionListener listener);

    public List<AppInfo> lookup(ServiceInfo serviceInfo, boolean isServer);

    public boolean register(AppInfo appInfo);

    /**
     * remove, getBack and purge each take the connection id that AppInfo.getConnId carries.
     */
    public boolean remove(String connId);

    public boolean getBack(String connId);

    public boolean purge(String connId);

    public void forwardToSibling(CommandMessage cmd);
}
