/*
 * Starts a thread-pooled Thrift server for TestService on a given port in a background thread, and
 * stops it on request.
 */
package com.weibo.oxeye.client.thrift;

import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.junit.Ignore;

@Ignore
public class TestServer {

	/**
	 * Static, so stop acts on whichever server start created last.
	 */
	static TServer server;

	public TestServer() {
	}

	public void start(int port) {
		try {
			TServerTransport serverTransport = new TServerSocket(port);
			TestService.Processor processor = new TestService.Processor(
					new TestProcessor());

			// Thread Pool
			server = new TThreadPoolServer(
					new TThreadPoolServer.Args(serverTransport)
							.processor(processor).minWorkerThreads(2));
			// serve blocks, so it runs on its own thread and start returns at once.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					server.serve();
				}
			});
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		server.stop();
	}

}
