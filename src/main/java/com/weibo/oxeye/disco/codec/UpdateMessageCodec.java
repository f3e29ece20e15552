package com.weibo.oxeye.disco.codec;

import com.weibo.oxeye.ServiceAddress;
import com.weibo.oxeye.ServiceInfo;
import com.weibo.oxeye.ServiceType;
import com.weibo.oxeye.disco.AppInfo;
import com.weibo.oxeye.disco.DiscoCommand;
import com.weibo.oxeye.disco.MessageCodec;
import com.weibo.oxeye.protocol.CommandMessage;
import com.weibo.oxeye.protocol.ResultMessage;

/**
 * UPDATE carries an app's changed state: sent by an app to disco, and by disco to the clients of
 * the app's service. Like REGISTER it has no result payload.
 */
public final class UpdateMessageCodec implements MessageCodec<AppInfo, Void> {

    @Override
    public CommandMessage commandEncode(AppInfo appInfo) {
        ServiceInfo serviceInfo = appInfo.getServiceInfo();
        ServiceAddress addr = appInfo.getAddress();
        // The arguments are app type, name, service type, version, status and, when the app has
        // an address, host and port. commandDecode reads the same order.
        if (addr == null) {
            return new CommandMessage(DiscoCommand.UPDATE.name(), appInfo.getType().name(),
                    serviceInfo.getName(), serviceInfo.getType().name(), serviceInfo.getVersion(),
                    appInfo.getStatus().name());
        }
        return new CommandMessage(DiscoCommand.UPDATE.name(), appInfo.getType().name(),
                serviceInfo.getName(), serviceInfo.getType().name(), serviceInfo.getVersion(),
                appInfo.getStatus().name(), addr.getHost(), String.valueOf(addr.getPort()));
    }

    @Override
    public AppInfo commandDecode(CommandMessage commandMessage) {
        String[] paras = commandMessage.getArgs();
        if (paras.length < 5) {
            return null;
        }
        AppInfo appInfo = new AppInfo(new ServiceInfo(paras[1], ServiceType.valueOf(paras[2]), paras[3]),
                AppInfo.Type.valueOf(paras[0]));
        appInfo.setStatus(AppInfo.Status.valueOf(paras[4]));
        if (paras.length >= 7) {
            appInfo.setAddress(new ServiceAddress(paras[5], Integer.valueOf(paras[6])));
        }
        return appInfo;
    }

    @Override
    public ResultMessage resultEncode(Void result) {
        return null;
    }

    @Override
    public Void resultDecode(ResultMessage resultMessage) {
        return null;
    }
}
