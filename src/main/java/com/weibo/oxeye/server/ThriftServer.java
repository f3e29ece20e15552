package com.weibo.oxeye.server;

import com.weibo.oxeye.OxeyeException;
import com.weibo.oxeye.ServiceAddress;
import com.weibo.oxeye.ServiceInfo;
import com.weibo.oxeye.disco.AppInfo;
import com.weibo.oxeye.disco.DiscoClient;
import com.weibo.oxeye.disco.DiscoConnection;
import com.weibo.oxeye.protocol.CommandHandler;
import com.weibo.oxeye.protocol.ConnectionListener;

import java.net.InetSocketAddress;

import org.apache.thrift.TProcessor;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * thrift服务端，封装thrift接入到服务注册中心的方法
 * </P>
 * 
 */
public class ThriftServer implements ServiceServer, ConnectionListener {
	protected final Logger log = LoggerFactory.getLogger(getClass());
	private TProcessor processor;
	private TServer server;
	private DiscoClient discoClient;
	private ServiceAddress discoAddr;
	/**
	 * Marks this app as a SERVER. Its address is set only once start sees the server serving.
	 */
	private AppInfo appInfo = new AppInfo();

	public ThriftServer(ServiceAddress discoAddr, ServiceInfo serviceInfo,
			TProcessor processor) {
		appInfo.setServiceInfo(serviceInfo);
		appInfo.setType(AppInfo.Type.SERVER);
		// Creates its own DiscoConnection; the other constructor accepts one, which lets tests
		// supply a mock.
		discoClient = new DiscoConnection();
		this.discoAddr = discoAddr;
		this.processor = processor;
	}

	public ThriftServer(ServiceAddress discoAddr, DiscoClient discoClient,
			ServiceInfo serviceInfo, TProcessor processor) {
		appInfo.setServiceInfo(serviceInfo);
		appInfo.setType(AppInfo.Type.SERVER);
		this.discoClient = discoClient;
		this.discoAddr = discoAddr;
		this.processor = processor;
	}

	@Override
	public void start(String host, int port) {
		try {
			TServerSocket tsocket = new TServerSocket(new InetSocketAddress(
					host, port));
			// At least two worker threads. serve() blocks, so it runs on a separate thread below.
			server = new TThreadPoolServer(new TThreadPoolServer.Args(tsocket)
					.processor(processor).minWorkerThreads(2));
			log.info("server start at:" + port);
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					server.serve();
				}
			});
			t.start();
			// give the serving thread time to come up before checking its state
			try {
				// An interrupt ends the wait early and is not rethrown.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			// Only a server seen serving gets an address and a registry connection. Otherwise the
			// RuntimeException branch stops it.
			if (!server.isServing()) {
				throw new OxeyeServerException("server start error.");
			}

			log.info("server host:" + host);
			ServiceAddress addr = new ServiceAddress(host, port);
			appInfo.setAddress(addr);
			// The registry connection is made only after the socket is serving. The listener is
			// added first, so appInfo is registered on every connect, reconnects included.
			discoClient.addConnectionListener(this);
			discoClient.connect(discoAddr);

		} catch (TTransportException e) {
			// Socket creation failure happens before server is assigned, so this path does not
			// call stop.
			throw new OxeyeException(e);
		} catch (RuntimeException e) {
			// Stops the pool after a failed readiness check or registry connect, then rethrows. A
			// failure before the server was made has no pool to stop.
			if (server != null) {
				server.stop();
			}
			throw e;

		}
	}

	@Override
	public void registerCommandHandler(CommandHandler handler) {
		discoClient.registerCommandHandler(handler);
	}

	@Override
	public void stop() {
		// Throws NullPointerException if start was never called.
		server.stop();
	}

	@Override
	public void onClose() {}

	@Override
	public void onConnected() {
		discoClient.register(appInfo);
	}
}
