/*
 * Client side of the discovery protocol: each operation turns an AppInfo into a CommandMessage
 * through the matching DiscoCommand codec, sends it over one shared CommandClient, and reads the
 * ResultMessage back. Send failures are logged and turned into a null result inside execCommand.
 * As a result, lookup returns null, register returns false and update only logs when the send
 * throws. Handlers and connection listeners are passed straight to the same command client.
 */
package com.weibo.oxeye.disco;

import com.weibo.oxeye.ServiceAddress;
import com.weibo.oxeye.ServiceInfo;
import com.weibo.oxeye.protocol.CommandClient;
import com.weibo.oxeye.protocol.CommandClientException;
import com.weibo.oxeye.protocol.CommandHandler;
import com.weibo.oxeye.protocol.CommandMessage;
import com.weibo.oxeye.protocol.ConnectionListener;
import com.weibo.oxeye.protocol.DefaultCommandClient;
import com.weibo.oxeye.protocol.ResultMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** DiscoConnection communicates with disco server using a customed protocol. */
public class DiscoConnection implements DiscoClient {

    private static final Logger log = LoggerFactory.getLogger(DiscoConnection.class);

    /**
     * Single client used by every operation; created in the constructor and never replaced.
     */
    private CommandClient cmdClient;

    public DiscoConnection() {
        cmdClient = new DefaultCommandClient(true);
    }

    public boolean isOK() {
        return cmdClient.isOk();
    }

    @Override
    public void connect(ServiceAddress addr) {
        // Only the host and port of the address are passed on.
        cmdClient.connect(addr.getHost(), addr.getPort());
    }

    /**
     * Returns null instead of throwing when the send fails, so every caller must check for null
     * before using the result.
     */
    public ResultMessage execCommand(CommandMessage req) {
        try {
            return cmdClient.sendCommand(req);
        } catch (CommandClientException e) {
            log.warn("Cann't execute command " + req);
            log.warn("due to the exception: " +  e.getMessage());
            return null;
        }
    }

    @Override
    public void registerCommandHandler(CommandHandler handler) {
        cmdClient.registerCommandHandler(handler);
    }

    @Override
    public List<AppInfo> lookup(ServiceInfo serviceInfo, boolean isServer) {
        // Only service info and type are set, since the LOOKUP codec's commandEncode reads just
        // those two fields.
        AppInfo appInfo = new AppInfo();
        appInfo.setServiceInfo(serviceInfo);
        if (isServer)
            appInfo.setType(AppInfo.Type.SERVER);
        else
            appInfo.setType(AppInfo.Type.CLIENT);

        CommandMessage comm = DiscoCommand.LOOKUP.getMessageCodec().commandEncode(appInfo);
        ResultMessage res = execCommand(comm);

        // A null result means the send failed; returning null keeps this apart from an empty list,
        // which the codec yields for an empty reply.
        if (res == null) {
            return null;
        }
        return (List<AppInfo>) DiscoCommand.LOOKUP.getMessageCodec().resultDecode(res);
    }

    @Override
    public boolean register(AppInfo appInfo) {
        if (appInfo == null) {
            log.warn("Can't register with Null appInfo. " +
                    "You can ignore this if you're using DiscoConnection with Null appInfo when constructing " +
                    "and intend to register by hand.");
            return false;
        }

        CommandMessage comm = DiscoCommand.REGISTER.getMessageCodec().commandEncode(appInfo);
        ResultMessage res = execCommand(comm);

        // Any status other than ERROR counts as success, so a non-null reply with any other status
        // returns true.
        if (res != null && res.getStatus() != ResultMessage.ResultStatus.ERROR) {
            log.info("Register successfully on " + appInfo);
            return true;
        }

        log.warn("Cann't register due to " + res);
        return false;
    }

    public void update(AppInfo appInfo) {
        if (appInfo == null) {
            log.warn("Can't update with Null appInfo.");
            return;
        }

        CommandMessage comm = DiscoCommand.UPDATE.getMessageCodec().commandEncode(appInfo);
        ResultMessage res = execCommand(comm);

        // Same success rule as register, but the outcome is only logged, not returned.
        if (res != null && res.getStatus() != ResultMessage.ResultStatus.ERROR)
            log.info("Update successfully on " + appInfo);
        else
            log.warn("Cann't update due to " + res);
    }

    @Override
    public boolean remove(String connId) {
        // TODO Implement remove
        return false;
    }

    @Override
    public boolean getBack(String connId) {
        // TODO Implement getBack
        return false;
    }

    @Override
    public boolean purge(String connId) {
        // TODO Implement purge
        return false;
    }

    @Override
    public void forwardToSibling(CommandMessage cmd) {
        // TODO Implement forwardToSibling
    }

    @Override
    public void addConnectionListener(ConnectionListener listener) {
        cmdClient.addConnectionListener(listener);
    }
}
