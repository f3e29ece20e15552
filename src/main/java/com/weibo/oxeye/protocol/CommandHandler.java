/*
 * A named command; CommandDispatcher selects it by getCommandName() and sends whatever it writes
 * as the reply.
 */
package com.weibo.oxeye.protocol;

import java.io.PrintWriter;

import org.jboss.netty.channel.Channel;

public interface CommandHandler {

	/**
	 * Fallback that the dispatcher uses when no handler matches the name; it always throws, so the
	 * reply is an ERROR.
	 */
	public static final CommandHandler UNSUPPORT_COMMAND_HANDLER = new CommandHandler() {
		@Override
		public void handle(Channel ch, CommandMessage cmd, PrintWriter writer) {
			throw new UnsupportCommandException(cmd);
		}

		@Override
		public String getCommandName() {
			return "UNKNOWN";
		}
	};

	public String getCommandName();

	/**
	 * writer用于输出返回结果
	 */
	public void handle(Channel ch, CommandMessage cmd, PrintWriter writer);
}
