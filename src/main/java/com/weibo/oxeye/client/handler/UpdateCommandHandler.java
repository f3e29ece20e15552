package com.weibo.oxeye.client.handler;

import com.weibo.oxeye.client.CommandDelegate;
import com.weibo.oxeye.disco.AppInfo;
import com.weibo.oxeye.disco.DiscoCommand;
import com.weibo.oxeye.protocol.CommandHandler;
import com.weibo.oxeye.protocol.CommandMessage;

import java.io.PrintWriter;

import org.jboss.netty.channel.Channel;

/**
 * Takes the UPDATE commands that disco sends when a server of the service changes, and hands the
 * changed app to the delegate.
 */
public class UpdateCommandHandler implements CommandHandler {

    private CommandDelegate delegate;

    public UpdateCommandHandler(CommandDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getCommandName() {
        return DiscoCommand.UPDATE.name();
    }

    @Override
    public void handle(Channel ch, CommandMessage cmd, PrintWriter writer) {
        AppInfo appInfo = DiscoCommand.UPDATE.getMessageCodec().commandDecode(cmd);
        delegate.updateServiceAddress(appInfo);
    }
}
