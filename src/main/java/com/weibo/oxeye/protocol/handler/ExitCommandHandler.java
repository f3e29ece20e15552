/*
 * Handler registered under "exit"; handling it writes nothing to the writer and leaves the channel
 * untouched.
 */
package com.weibo.oxeye.protocol.handler;

import com.weibo.oxeye.protocol.CommandHandler;
import com.weibo.oxeye.protocol.CommandMessage;

import java.io.PrintWriter;

import org.jboss.netty.channel.Channel;

public class ExitCommandHandler implements CommandHandler {
	public static final String CMD_EXIT = "exit";

	@Override
	public String getCommandName() {
		return CMD_EXIT;
	}

	/**
	 * The empty body means the command produces no output.
	 */
	@Override
	public void handle(Channel ch, CommandMessage cmd, PrintWriter writer) {
	}
}
