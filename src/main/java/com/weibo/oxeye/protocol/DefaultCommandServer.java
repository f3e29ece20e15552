/*
 * CommandServer on Netty: start binds a listening socket whose accepted channels all share one
 * dispatcher and collector. stop closes the listener and every accepted connection through one
 * ChannelGroup and then frees the thread pools.
 */
package com.weibo.oxeye.protocol;

import com.weibo.oxeye.protocol.handler.EchoCommandHandler;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

public class DefaultCommandServer implements CommandServer {
	private static final Logger log = Logger.getLogger("admin");

	private ServerBootstrap bootstrap;

	private CommandDispatcher commandDispatcher;
	private ResultCollector resultCollector;

	private ChannelGroup channelGroup = new DefaultChannelGroup(
			"Command-Server-Group");

	public DefaultCommandServer() {
		commandDispatcher = new CommandDispatcher();
		resultCollector = new ResultCollector();
		registerDefaultCommand();
	}

	private void registerDefaultCommand() {
		commandDispatcher.registerCommandHandler(new EchoCommandHandler());
	}

	public void start(int port) {
		// A new bootstrap for each start lets the server start again after stop has released the
		// previous one's resources.
		bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
				Executors.newCachedThreadPool(),
				Executors.newCachedThreadPool()));
		bootstrap.setPipelineFactory(new CommandPipelineFactory(channelGroup,
				commandDispatcher, resultCollector));

		log.info("command server port:" + port);

		Channel serverChannel = bootstrap.bind(new InetSocketAddress(port));
		// Accepted channels join the group through ChannelManagerHandler; the listening channel is
		// added here so that stop closes it too.
		channelGroup.add(serverChannel);
	}

	@Override
	public void registerCommandHandler(CommandHandler commandHandler) {
		commandDispatcher.registerCommandHandler(commandHandler);
	}

	public void stop() {
		ChannelGroupFuture future = channelGroup.close();
		// Unlike the client's close, this wait has no time limit.
		future.awaitUninterruptibly();
		bootstrap.releaseExternalResources();
	}

	public static void main(String[] args) throws Exception {
		DefaultCommandServer server = new DefaultCommandServer();
		server.start(9091);
	}
}
