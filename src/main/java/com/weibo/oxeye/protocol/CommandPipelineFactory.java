/*
 * Builds the Netty pipeline for every client or server channel. Bytes are decoded into commands or
 * results, commands are dispatched and answered, results reach the collector, and the channel is
 * registered in the shared group.
 */
package com.weibo.oxeye.protocol;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandPipelineFactory implements ChannelPipelineFactory {
	private static final Logger log = LoggerFactory
			.getLogger(CommandPipelineFactory.class);

	private CommandDispatcher dispatcher;
	private ResultCollector collector;
	private ChannelGroup channelGroup;

	public CommandPipelineFactory(ChannelGroup channelGroup,
			CommandDispatcher dispatcher, ResultCollector collector) {
		this.channelGroup = channelGroup;
		this.dispatcher = dispatcher;
		this.collector = collector;
	}

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = Channels.pipeline();
		if (log.isDebugEnabled()) {
			log.debug("Accessing pipeline");
		}

		// The decoder is a FrameDecoder that holds each channel's buffered bytes, so every
		// pipeline needs its own instance. The dispatcher and collector are the single instances
		// passed to the constructor and are shared by all pipelines.
		MessageDecoder decoder = new MessageDecoder();
		pipeline.addLast("decoder", decoder);
		pipeline.addLast("encoder", new MessageEncoder(collector));
		pipeline.addLast("dispatcher", dispatcher);
		pipeline.addLast("collector", collector);
		pipeline.addLast("channel-manager", new ChannelManagerHandler(
				channelGroup));
		return pipeline;
	}
}
