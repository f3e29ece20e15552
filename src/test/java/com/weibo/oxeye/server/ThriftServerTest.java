/*
 * Starts a disco stub and a Thrift server that publishes a test service through it. A pooled
 * client factory finds that server through the same disco address, and the test checks a call. It
 * then stops the server and polls until a connect to port 9311 is refused. Next it starts a new
 * server on that port and checks the same client answers after at most two ignored failures. The
 * after method stops the disco stub.
 */
package com.weibo.oxeye.server;

import com.weibo.oxeye.ServiceAddress;
import com.weibo.oxeye.ServiceInfo;
import com.weibo.oxeye.ServiceType;
import com.weibo.oxeye.client.ThriftPoolClientFactory;
import com.weibo.oxeye.client.thrift.TestProcessor;
import com.weibo.oxeye.client.thrift.TestService;
import com.weibo.oxeye.disco.stub.DiscoServer;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class ThriftServerTest {
	DiscoServer disco = new DiscoServer();

	@Test
	public void testPublishAndStop() throws TException, InterruptedException {
		disco.start(9822);
		ServiceAddress discoAddress = new ServiceAddress("localhost", 9822);
		ServiceInfo serviceInfo = new ServiceInfo("published", ServiceType.THRIFT, "1.0");
		ThriftServer server = new ThriftServer(discoAddress, serviceInfo, new TestService.Processor(new TestProcessor()));
		server.start("localhost", 9311);

		ThriftPoolClientFactory<TestService.Iface> factory = new ThriftPoolClientFactory<TestService.Iface>(
				TestService.Iface.class, serviceInfo, discoAddress, false);
		factory.init();
		// The client reaches the server only through the factory, which was given the disco
		// address, so this call checks that publication worked; it expects its argument back.
		Assert.assertEquals("aaa", factory.getClient().test("aaa"));

		server.stop();
		// the socket is released once the serving thread leaves accept
		boolean refused = false;
		// Each connect that succeeds is closed and followed by a 100 ms sleep, so the wait lasts
		// about two seconds at most before the assertion fails.
		for (int i = 0; i < 20 && !refused; i++) {
			TSocket socket = new TSocket("localhost", 9311);
			try {
				socket.open();
				socket.close();
				Thread.sleep(100);
			} catch (TTransportException e) {
				refused = true;
			}
		}
		Assert.assertTrue(refused);

		// once a server is back on the port, calls reach it again: a pooled connection that the
		// stopped server closed fails one call at most
		server = new ThriftServer(discoAddress, serviceInfo, new TestService.Processor(new TestProcessor()));
		server.start("localhost", 9311);
		TestService.Iface client = factory.getClient();
		// Two calls run with transport errors swallowed, so any pooled connections left stale by
		// the stop are used up before the call that is checked.
		for (int i = 0; i < 2; i++) {
			try {
				client.test("bbb");
			} catch (TTransportException e) {
			}
		}
		Assert.assertEquals("ccc", client.test("ccc"));
		server.stop();
	}

	@After
	public void after() {
		disco.stop();
	}
}
