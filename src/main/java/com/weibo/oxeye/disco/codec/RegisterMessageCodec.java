/*
 * Converts REGISTER requests between AppInfo and command arguments. The first argument is always
 * the app type, followed by name, service type and version. A SERVER adds host and port, giving
 * six arguments against four for a CLIENT, and commandDecode reads them back in that order. No
 * result payload is carried: both result methods return null.
 */
package com.weibo.oxeye.disco.codec;

import com.weibo.oxeye.ServiceAddress;
import com.weibo.oxeye.ServiceInfo;
import com.weibo.oxeye.ServiceType;
import com.weibo.oxeye.disco.AppInfo;
import com.weibo.oxeye.disco.DiscoCommand;
import com.weibo.oxeye.disco.MessageCodec;
import com.weibo.oxeye.protocol.CommandMessage;
import com.weibo.oxeye.protocol.ResultMessage;

public final class RegisterMessageCodec implements MessageCodec<AppInfo, Void> {

    @Override
    public CommandMessage commandEncode(AppInfo appInfo) {
        CommandMessage msg;
        ServiceInfo myInfo = appInfo.getServiceInfo();

        // Only SERVER reads the address, so a SERVER AppInfo must have one set; CLIENT and any
        // other type send the same four fields.
        switch (appInfo.getType()) {
        case CLIENT:
            msg = new CommandMessage(
                    DiscoCommand.REGISTER.name(),
                    appInfo.getType().name(),
                    myInfo.getName(),
                    myInfo.getType().toString(),
                    myInfo.getVersion()
                    );
            break;
        case SERVER:
            ServiceAddress myAddr = appInfo.getAddress();
            msg = new CommandMessage(
                    DiscoCommand.REGISTER.name(),
                    appInfo.getType().name(),
                    myInfo.getName(),
                    myInfo.getType().toString(),
                    myInfo.getVersion(),
                    myAddr.getHost(),
                    String.valueOf(myAddr.getPort())
                    );
            break;
        default:
            msg = new CommandMessage(
                    DiscoCommand.REGISTER.name(),
                    appInfo.getType().name(),
                    myInfo.getName(),
                    myInfo.getType().toString(),
                    myInfo.getVersion()
                    );
        }
        return msg;
    }

    @Override
    public AppInfo commandDecode(CommandMessage commandMessage) {
        String[] paras = commandMessage.getArgs();
        if (paras.length <1)
            return null;

        AppInfo appInfo = new AppInfo();

        // paras[0] must be an AppInfo.Type name, otherwise valueOf throws
        // IllegalArgumentException.
        AppInfo.Type type = AppInfo.Type.valueOf(paras[0]);
        appInfo.setType(type);

        switch (type) {
        case CLIENT:
            // With fewer than four arguments a CLIENT is returned with only its type set and no
            // service info.
            if (paras.length < 4)
                break;
            ServiceInfo serviceInfo = new ServiceInfo(paras[1], ServiceType.valueOf(paras[2]), paras[3]);
            appInfo.setServiceInfo(serviceInfo);
            break;
        case SERVER:
            if (paras.length < 4)
                break;
            serviceInfo = new ServiceInfo(paras[1], ServiceType.valueOf(paras[2]), paras[3]);
            appInfo.setServiceInfo(serviceInfo);
            break;
        }

        // A SERVER with fewer than six arguments returns null even when its service fields were
        // parsed, since this check runs after the switch.
        if (type.equals(AppInfo.Type.SERVER)) {
            if (paras.length < 6)
                // SERVER register must take two more parameters:
                // paras[4]: SERVER address; paras[5]: SERVER port
                return null;
            // A non-numeric port throws NumberFormatException.
            ServiceAddress addr = new ServiceAddress(paras[4], Integer.valueOf(paras[5]));
            appInfo.setAddress(addr);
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
