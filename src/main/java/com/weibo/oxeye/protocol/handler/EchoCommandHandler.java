/*
 * Handler for "echo" that writes the command name and then one "arg:"-prefixed line per argument,
 * so args x, y give "echo\narg:x\narg:y\n".
 */
package com.weibo.oxeye.protocol.handler;

import com.weibo.oxeye.protocol.CommandHandler;
import com.weibo.oxeye.protocol.CommandMessage;

import java.io.PrintWriter;

import org.jboss.netty.channel.Channel;

public class EchoCommandHandler implements CommandHandler {
	public static final String CMD_ECHO = "echo";

	@Override
	public String getCommandName() {
		return CMD_ECHO;
	}

	@Override
	public void handle(Channel ch, CommandMessage cmd, PrintWriter writer) {
		writer.write(cmd.getName());
		writer.write("\n");
		// The writer is not flushed here.
		for (String arg : cmd.getArgs()) {
			writer.write("arg:");
			writer.write(arg);
			writer.write("\n");
		}
	}

}
