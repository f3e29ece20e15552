/*
 * Netty-based CommandClient that keeps one TCP connection to a server and can re-establish it.
 * connect stores the address and makes a first attempt through doConnect; with auto-reconnect on,
 * a background task retries doConnect while isConnectionOK is false. A successful doConnect sets
 * that flag, and the channel's close future clears it; both events drive the ConnectionListener
 * callbacks. sendCommand writes on the current channel and takes the reply from the
 * ResultCollector in the pipeline, while close stops the retry task, closes every channel in the
 * group and releases Netty's threads.
 */
package com.weibo.oxeye.protocol;

import com.weibo.oxeye.protocol.handler.EchoCommandHandler;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCommandClient implements CommandClient {

	private static final Logger log = LoggerFactory
			.getLogger(DefaultCommandClient.class);

	private ClientBootstrap bootstrap;
	private CommandDispatcher commandDispatcher;
	private ResultCollector collector;
	private Channel channel;

	private String host;
	private int port;

	/**
	 * Set on a caller or retry thread when a connect succeeds, and cleared on a Netty I/O thread
	 * when the connection closes. isOk and the retry task read it, and the atomic gives every
	 * thread the current value.
	 */
	private AtomicBoolean isConnectionOK = new AtomicBoolean(false);

	private boolean autoReconnect = false;

	private ChannelGroup channelGroup = new DefaultChannelGroup(
			"Command-Client-Group");

	private ScheduledExecutorService executor;

	/**
	 * CopyOnWriteArrayList lets listeners be added while a Netty thread is iterating over them in
	 * notifyConnected or notifyClose.
	 */
	private List<ConnectionListener> listeners;

	public DefaultCommandClient() {
		this(true);
	}

	public DefaultCommandClient(boolean autoReconnect) {
		bootstrap = new ClientBootstrap(
				new NioClientSocketChannelFactory(
						Executors.newCachedThreadPool(),
						Executors.newCachedThreadPool()));
		bootstrap.setOption("tcpNoDelay", true);
		bootstrap.setOption("keepAlive", true);
		bootstrap.setOption("reuseAddress", true);
		// This 2000 ms matches the time doConnect waits on the connect future.
		bootstrap.setOption("connectTimeoutMillis", 2000);

		commandDispatcher = new CommandDispatcher();
		collector = new ResultCollector();
		registerDefaultCommand();
		this.autoReconnect = autoReconnect;
		this.listeners = new CopyOnWriteArrayList<ConnectionListener>();
	}

	protected void registerDefaultCommand() {
		commandDispatcher.registerCommandHandler(new EchoCommandHandler());
	}

	@Override
	public void connect(final String host, final int port) {
		this.host = host;
		this.port = port;
		doConnect();
		// The retry task first runs 3000 ms after this attempt, then 1000 ms after each run ends.
		// A run that times out after 2000 ms therefore spaces the retries about 3 s apart.
		if (autoReconnect) {
			executor = Executors.newSingleThreadScheduledExecutor();
			executor.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					if (isConnectionOK.get()) {
						return;
					}
					log.info("try reconnect to " + host + ":" + port);
					// a timeout thrown out of this task would end it for good
					try {
						doConnect();
					} catch (ConnectTimeoutException e) {
						log.warn("connect to " + host + ":" + port + " timed out");
					}
				}
			}, 3000, 1000, TimeUnit.MILLISECONDS);
		}
	}

	private void doConnect() {
		if (channel != null && channel.isOpen()) {
			channel.close();
		}
		// Each attempt installs a fresh factory, but it wraps the same dispatcher, collector and
		// group, so registered handlers stay in effect.
		bootstrap.setPipelineFactory(new CommandPipelineFactory(channelGroup,
				commandDispatcher, collector));

		ChannelFuture f = bootstrap.connect(new InetSocketAddress(host, port));
		// Waits at most 2000 ms. A future that completes but fails (e.g. connection refused) is
		// only logged and leaves isConnectionOK false, so the retry task tries again.
		boolean ok = f.awaitUninterruptibly(2000, TimeUnit.MILLISECONDS);
		if (!ok) {
			throw new ConnectTimeoutException();
		}
		if (!f.isSuccess()) {
			log.warn("can not connect to " + host + ":" + port);
			return;
		}
		channel = f.getChannel();
		isConnectionOK.set(true);
		notifyConnected(channel);
		// When this connection closes, the flag goes false, which lets the retry task act again,
		// and every listener gets onClose.
		channel.getCloseFuture().addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future)
					throws Exception {
				log.info(host + ":" + port + " connection  closed.");
				isConnectionOK.set(false);
				notifyClose(channel);
			}
		});
	}

	private void notifyClose(Channel channel) {
		for (ConnectionListener l : this.listeners) {
			l.onClose();
		}
	}

	private void notifyConnected(Channel channel) {
		for (ConnectionListener l : this.listeners) {
			l.onConnected();
		}
	}

	@Override
	public ResultMessage sendCommand(CommandMessage cmd) {
		if (!isOk()) {
			throw new SendCommandFailException(cmd);
		}
		ChannelFuture future = channel.write(cmd);
		// Blocks until the write completes; only after that is the reply taken from the collector
		// in this channel's pipeline.
		future.awaitUninterruptibly();
		if (future.isSuccess()) {
			return collector.take();
		} else {
			throw new SendCommandFailException(cmd, future.getCause());
		}
	}

	@Override
	public void sendCommandAndCheckResult(CommandMessage cmd)
			throws CommandResponseException {
		ResultMessage result = sendCommand(cmd);
		// Example: the server replies ERROR with the text a CommandHandlerException carried, and
		// that text becomes this exception's message.
		if (!result.isOK()) {
			throw new CommandResponseException(result.getResult());
		}
	}

	@Override
	public <T> T sendCommand(CommandMessage cmd, ResultExtractor<T> extractor) {
		ResultMessage result = sendCommand(cmd);
		if (!result.isOK()) {
			throw new CommandResponseException(result.getResult());
		}
		return extractor.extract(result.getResult());
	}

	@Override
	public void registerCommandHandler(CommandHandler commandHandler) {
		commandDispatcher.registerCommandHandler(commandHandler);
	}

	@Override
	public void close() {
		this.autoReconnect = false;
		// stop the reconnect task so it no longer touches the released bootstrap
		if (executor != null) {
			executor.shutdownNow();
		}
		ChannelGroupFuture future = channelGroup.close();
		// Waits up to 6000 ms for the channels to close before the bootstrap releases its I/O
		// thread pools.
		future.awaitUninterruptibly(6000);
		bootstrap.releaseExternalResources();
	}

	@Override
	public boolean isOk() {
		return isConnectionOK.get();
	}

	@Override
	public void addConnectionListener(ConnectionListener listener) {
		this.listeners.add(listener);
	}
}
