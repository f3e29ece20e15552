/*
 * Last upstream handler in every command pipeline: it records each newly opened channel in a
 * shared ChannelGroup so that the owning client or server can close every connection at once. It
 * also logs exceptions, keeping closed-channel errors at debug level and logging all others as
 * errors.
 */
package com.weibo.oxeye.protocol;

import java.nio.channels.ClosedChannelException;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelManagerHandler extends SimpleChannelUpstreamHandler {
	private static final Logger log = LoggerFactory
			.getLogger(ChannelManagerHandler.class);
	/**
	 * Shared with the owning client or server and with every other pipeline that the same factory
	 * builds; closing this group closes all channels added here.
	 */
	private ChannelGroup channelGroup;

	public ChannelManagerHandler(ChannelGroup channelGroup) {
		this.channelGroup = channelGroup;
	}

	public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		Channel channel = ctx.getChannel();
		if (log.isDebugEnabled()) {
			log.debug("channel-open:" + channel);
		}
		channelGroup.add(channel);
	}

	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
			throws Exception {
		Throwable t = e.getCause();
		if (e.getCause() instanceof ClosedChannelException) {
			if (log.isDebugEnabled()) {
				log.debug("channel closed:" + ctx.getChannel());
			}
		} else {
			log.error(t.getMessage(), t);
		}
	}

}
