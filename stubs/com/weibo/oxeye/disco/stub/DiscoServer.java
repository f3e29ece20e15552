// A stand-in for the disco registry server, which is not part of this project (see README.md).
package com.weibo.oxeye.disco.stub;

import com.weibo.oxeye.DiscoPropertiesLoader;
import com.weibo.oxeye.ServiceInfo;
import com.weibo.oxeye.disco.AppInfo;
import com.weibo.oxeye.disco.DiscoCommand;
import com.weibo.oxeye.disco.MessageCodec;
import com.weibo.oxeye.protocol.CommandHandler;
import com.weibo.oxeye.protocol.CommandHandlerException;
import com.weibo.oxeye.protocol.CommandMessage;
import com.weibo.oxeye.protocol.DefaultCommandServer;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stand-in for the disco registry server, which is not part of this project. It keeps the apps
 * registered on each connection, answers REGISTER, LOOKUP and UPDATE with the codecs of
 * DiscoCommand, and sends UPDATE to the clients of a service when one of its servers registers,
 * is updated or goes away.
 */
public class DiscoServer {
    private static final Logger log = LoggerFactory.getLogger(DiscoServer.class);

    private DefaultCommandServer server = new DefaultCommandServer();
    private Map<Channel, List<AppInfo>> apps = new ConcurrentHashMap<Channel, List<AppInfo>>();

    public DiscoServer() {
        server.registerCommandHandler(new Handler(DiscoCommand.REGISTER) {
            @Override
            void handle(Channel ch, AppInfo appInfo, PrintWriter writer) {
                appInfo.setConnId(String.valueOf(ch.getId()));
                appInfo.setStatus(AppInfo.Status.WORKING);
                appsOf(ch).add(appInfo);
                push(appInfo);
            }
        });
        server.registerCommandHandler(new Handler(DiscoCommand.LOOKUP) {
            @Override
            @SuppressWarnings("unchecked")
            void handle(Channel ch, AppInfo query, PrintWriter writer) {
                List<AppInfo> found = new ArrayList<AppInfo>();
                for (List<AppInfo> list : apps.values()) {
                    for (AppInfo appInfo : list) {
                        if (matches(appInfo, query.getType(), query.getServiceInfo())) {
                            found.add(appInfo);
                        }
                    }
                }
                MessageCodec<AppInfo, List<AppInfo>> codec = (MessageCodec<AppInfo, List<AppInfo>>) command.getMessageCodec();
                writer.write(codec.resultEncode(found).getResult());
            }
        });
        server.registerCommandHandler(new Handler(DiscoCommand.UPDATE) {
            @Override
            void handle(Channel ch, AppInfo update, PrintWriter writer) {
                for (AppInfo appInfo : appsOf(ch)) {
                    if (matches(appInfo, update.getType(), update.getServiceInfo())) {
                        appInfo.setStatus(update.getStatus());
                        if (update.getAddress() != null) {
                            appInfo.setAddress(update.getAddress());
                        }
                        push(appInfo);
                        return;
                    }
                }
                throw new CommandHandlerException("not registered: " + update.getServiceInfo());
            }
        });
    }

    /**
     * Decodes the command with its codec, then handles the app.
     */
    private abstract class Handler implements CommandHandler {
        DiscoCommand command;

        Handler(DiscoCommand command) {
            this.command = command;
        }

        @Override
        public String getCommandName() {
            return command.name();
        }

        @Override
        public void handle(Channel ch, CommandMessage cmd, PrintWriter writer) {
            AppInfo appInfo = command.getMessageCodec().commandDecode(cmd);
            if (appInfo == null || appInfo.getServiceInfo() == null) {
                throw new CommandHandlerException("invalid command: " + cmd);
            }
            log.info(command + " " + appInfo);
            handle(ch, appInfo, writer);
        }

        abstract void handle(Channel ch, AppInfo appInfo, PrintWriter writer);
    }

    /**
     * The apps of one connection. They are forgotten, and the clients told, when it closes.
     */
    private List<AppInfo> appsOf(final Channel ch) {
        List<AppInfo> list = apps.get(ch);
        if (list == null) {
            list = new CopyOnWriteArrayList<AppInfo>();
            apps.put(ch, list);
            ch.getCloseFuture().addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) {
                    for (AppInfo appInfo : apps.remove(ch)) {
                        appInfo.setStatus(AppInfo.Status.STOPPED);
                        push(appInfo);
                    }
                }
            });
        }
        return list;
    }

    /**
     * Sends a server's state to every connection that registered a client of its service.
     */
    private void push(AppInfo server) {
        if (server.getType() != AppInfo.Type.SERVER) {
            return;
        }
        CommandMessage cmd = DiscoCommand.UPDATE.getMessageCodec().commandEncode(server);
        for (Map.Entry<Channel, List<AppInfo>> entry : apps.entrySet()) {
            for (AppInfo appInfo : entry.getValue()) {
                if (matches(appInfo, AppInfo.Type.CLIENT, server.getServiceInfo())) {
                    entry.getKey().write(cmd);
                    break;
                }
            }
        }
    }

    private static boolean matches(AppInfo appInfo, AppInfo.Type type, ServiceInfo serviceInfo) {
        return appInfo.getType() == type && appInfo.getServiceInfo().equals(serviceInfo);
    }

    public void start(int port) {
        server.start(port);
    }

    public void stop() {
        server.stop();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DiscoPropertiesLoader.DEFAULT_DISCO_SERVER_PORT;
        new DiscoServer().start(port);
    }
}
