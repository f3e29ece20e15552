/*
 * Turns outgoing messages into text frames for a Netty pipeline. A command becomes its name and
 * arguments on one CRLF-ended line. A result becomes a status-and-length header followed by the
 * body bytes, and any other object passes through unchanged. Each encoded command is handed to the
 * shared ResultCollector, which pairs replies with commands in encode order.
 */
package com.weibo.oxeye.protocol;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.jboss.netty.util.CharsetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Netty协议编码器,选择性编码输出
 * </P>
 * 
 */
public class MessageEncoder extends OneToOneEncoder {
	private static final Logger log = LoggerFactory.getLogger(MessageEncoder.class);
	private ResultCollector collector;

	public MessageEncoder(ResultCollector collector) {
		super();
		this.collector = collector;
	}

	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg)
			throws Exception {
		if (msg instanceof CommandMessage) {
			CommandMessage cmd = (CommandMessage) msg;
			if (log.isDebugEnabled()) {
				log.debug("send-command:" + cmd);
			}
			StringBuilder cmdBuf = new StringBuilder();
			cmdBuf.append(cmd.getName());
			cmdBuf.append(" ");
			for (String arg : cmd.getArgs()) {
				cmdBuf.append(arg);
				cmdBuf.append(" ");
			}
			// Removes the trailing separator only when there are arguments, so ("get", [a, b])
			// gives "get a b\r\n" but a command with no arguments keeps its space: "get \r\n".
			if (cmd.getArgs().length > 0) {
				cmdBuf.deleteCharAt(cmdBuf.length() - 1);
			}
			cmdBuf.append("\r\n");
			ChannelBuffer buf = ChannelBuffers.copiedBuffer(cmdBuf.toString(),
					CharsetUtil.UTF_8);
			collector.offerCommand(cmd);
			return buf;
		} else if (msg instanceof ResultMessage) {
			ResultMessage result = (ResultMessage) msg;
			if (log.isDebugEnabled()) {
				log.debug("send-result:" + result);
			}
			StringBuilder resultBuf = new StringBuilder();
			resultBuf.append(result.getStatus().name());
			resultBuf.append(" ");
			byte[] rs = result.getResult().getBytes(CharsetUtil.UTF_8);
			// The header counts UTF-8 bytes, not chars, so a body of "é" is framed as "OK 2\r\n".
			int length = rs.length;
			resultBuf.append(length);
			resultBuf.append("\r\n");

			return ChannelBuffers.copiedBuffer(
					resultBuf.toString().getBytes(CharsetUtil.UTF_8), rs);
		}
		return msg;
	}
}
