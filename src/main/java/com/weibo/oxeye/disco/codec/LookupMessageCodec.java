/*
 * Converts LOOKUP requests and replies to and from space-separated text. A request carries service
 * name, service type, version and app type. A reply holds one line per AppInfo with name, service
 * type, version, app type, connection id, status and, when known, host and port. resultEncode and
 * resultDecode share this line format, and commandEncode and commandDecode share the four-field
 * request order.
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

import java.util.ArrayList;
import java.util.List;

public final class LookupMessageCodec implements MessageCodec<AppInfo, List<AppInfo>> {

    @Override
    public CommandMessage commandEncode(AppInfo appInfo) {
        ServiceInfo serviceInfo = appInfo.getServiceInfo();
        AppInfo.Type type = appInfo.getType();

        return new CommandMessage(DiscoCommand.LOOKUP.name(), serviceInfo.getName(),
                serviceInfo.getType().name(), serviceInfo.getVersion(), type.name());
    }

    @Override
    public AppInfo commandDecode(CommandMessage commandMessage) {
        String[] paras = commandMessage.getArgs();
        // Exactly four arguments are accepted; any other count yields null rather than a partial
        // AppInfo. An unknown enum name in paras[1] or paras[3] makes valueOf throw
        // IllegalArgumentException.
        if (paras.length != 4) {
            return null;
        }
        AppInfo appInfo = new AppInfo();

        ServiceInfo serviceInfo = new ServiceInfo(paras[0], ServiceType.valueOf(paras[1]), paras[2]);
        appInfo.setServiceInfo(serviceInfo);
        AppInfo.Type type = AppInfo.Type.valueOf(paras[3]);
        appInfo.setType(type);

        return appInfo;
    }

    @Override
    public ResultMessage resultEncode(List<AppInfo> appInfoList) {
        ResultMessage.ResultStatus status = ResultMessage.ResultStatus.OK;
        StringBuilder msg = new StringBuilder(32);
        for (AppInfo appInfo : appInfoList) {
            ServiceInfo serviceInfo = appInfo.getServiceInfo();
            msg.append(serviceInfo.getName()).append(" ");
            msg.append(serviceInfo.getType()).append(" ");
            msg.append(serviceInfo.getVersion()).append(" ");
            msg.append(appInfo.getType().name()).append(" ");
            msg.append(appInfo.getConnId()).append(" ");
            msg.append(appInfo.getStatus().name()).append(" ");
            ServiceAddress addr = appInfo.getAddress();
            // The address is optional; without it the line has six fields and a trailing space,
            // which the split in resultDecode drops.
            if (addr != null) {
                msg.append(addr.getHost()).append(" ");
                msg.append(addr.getPort());
            }
            msg.append("\n");
        }
        return new ResultMessage(status, msg.toString());
    }

    @Override
    public List<AppInfo> resultDecode(ResultMessage resultMessage) {
        List<AppInfo> list = new ArrayList<AppInfo>();

        // Trimming first means an empty reply splits into a single empty string, which fails the
        // six-field check and gives an empty list.
        String[] lines = resultMessage.getResult().trim().split("\n");
        for (String line : lines){
            String[] paras = line.split(" ");
            // Lines with fewer than six fields are skipped silently.
            if (paras.length >= 6){
                AppInfo appInfo = new AppInfo();
                ServiceInfo serviceInfo = new ServiceInfo(paras[0], ServiceType.valueOf(paras[1]), paras[2]);
                appInfo.setServiceInfo(serviceInfo);
                appInfo.setType(AppInfo.Type.valueOf(paras[3]));
                appInfo.setConnId(paras[4]);
                appInfo.setStatus(AppInfo.Status.valueOf(paras[5]));
                // Only a line with exactly eight fields gets an address; seven fields leave it
                // unset. A non-numeric port makes Integer.valueOf throw NumberFormatException.
                if (paras.length == 8) {
                    ServiceAddress addr = new ServiceAddress(paras[6], Integer.valueOf(paras[7]));
                    appInfo.setAddress(addr);
                }
                list.add(appInfo);
            }
        }
        return list;
    }
}
