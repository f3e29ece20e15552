/*
 * Runs each decoded CommandMessage through the CommandHandler registered under its name and writes
 * back a ResultMessage. The reply carries either what the handler printed or the error it threw.
 * One instance is placed in every pipeline its client or server builds, so all connections share
 * the same handler map.
 */
package com.weibo.oxeye.protocol;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandDispatcher extends SimpleChannelUpstreamHandler {
	private static final Logger log = LoggerFactory
			.getLogger(MessageDecoder.class);

	/**
	 * Keyed by getCommandName(); registering a second handler with the same name replaces the
	 * first.
	 */
	private Map<String, CommandHandler> commandHandlers = new HashMap<String, CommandHandler>();

	public CommandDispatcher() {
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {
		Object msg = e.getMessage();
		if (msg instanceof CommandMessage) {
			CommandMessage cmd = (CommandMessage) msg;
			CommandHandler handler = commandHandlers.get(cmd.getName());
			if (handler == null) {
				handler = CommandHandler.UNSUPPORT_COMMAND_HANDLER;
			}
			ResultMessage.ResultStatus status;
			String result;
			// The handler prints into this in-memory buffer, and the text becomes the OK result;
			// e.g. a handler that prints "aaa" yields ResultMessage(OK, "aaa").
			StringWriter buf = new StringWriter();
			PrintWriter writer = new PrintWriter(buf);
			try {
				handler.handle(ctx.getChannel(), cmd, writer);
				status = ResultMessage.ResultStatus.OK;
				result = buf.getBuffer().toString();
			} catch (CommandHandlerException ex) {
				status = ResultMessage.ResultStatus.ERROR;
				result = ex.getMessage();
			} catch (Exception ex) {
				status = ResultMessage.ResultStatus.ERROR;
				log.error("UnknowError:" + ex.getMessage(), ex);
				result = "Unknow Error";
			}

			ResultMessage resultMsg = new ResultMessage(status, result);
			if (log.isDebugEnabled()) {
				log.debug("write-result:" + resultMsg.toString());
			}
			ctx.getChannel().write(resultMsg);
		}
		// Every event, command or not, continues up the pipeline so that the ResultCollector and
		// ChannelManagerHandler placed after this handler still see it.
		ctx.sendUpstream(e);
	}

	public void registerCommandHandler(CommandHandler commandHandler) {
		log.info("register_command_handler:" + commandHandler.getCommandName());
		commandHandlers.put(commandHandler.getCommandName(), commandHandler);
	}

}
