package com.weibo.oxeye.protocol;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Netty结果收集器
 * </P>
 * 
 */
public class ResultCollector extends SimpleChannelUpstreamHandler {
	private static final Logger log = LoggerFactory
			.getLogger(ResultCollector.class);
	/**
	 * Filled by the I/O thread and drained by take(). It is unbounded, so results accumulate until
	 * taken.
	 */
	final BlockingQueue<ResultMessage> results = new LinkedBlockingQueue<ResultMessage>();
	private Queue<CommandMessage> commands = new ConcurrentLinkedQueue<CommandMessage>();

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {
		Object msg = e.getMessage();
		if (msg instanceof ResultMessage) {
			ResultMessage result = (ResultMessage) msg;
			// Each result uses up the oldest sent command and carries it, so replies must come
			// back in send order. A result with no pending command is dropped.
			CommandMessage command = commands.poll();
			if (command == null) {
				log.warn("discard unknow response:" + result);
				return;
			}
			result.setCmd(command);
			results.offer(result);
		} else {
			ctx.sendUpstream(e);
		}
	}

	public ResultMessage take() {
		try {
			return results.take();
		} catch (InterruptedException e) {
			log.warn("take interrupted", e);
			// Interruption is logged and null is returned, so callers must handle null.
			return null;
		}
	}

	public void offerCommand(CommandMessage command) {
		commands.offer(command);
	}
}
