/*
 * One disco and two thrift servers are shared by all tests of the class. Each server counts its
 * calls and answers "server0" or "server1". The tests cover round robin, a hash strategy, writing
 * to every server, and setting a failing server aside. The counters live across tests, so
 * testMultiWriter compares before and after values.
 */
package com.weibo.oxeye.client;

import com.weibo.oxeye.ServiceAddress;
import com.weibo.oxeye.ServiceBase;
import com.weibo.oxeye.ServiceInfo;
import com.weibo.oxeye.ServiceType;
import com.weibo.oxeye.client.thrift.TestService;
import com.weibo.oxeye.disco.AppInfo;
import com.weibo.oxeye.disco.stub.DiscoServer;
import com.weibo.oxeye.server.ThriftServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.thrift.TException;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How a factory spreads calls over two servers registered in the disco stand-in.
 */
public class ClientFactoryTest {
	static ServiceAddress discoAddress = new ServiceAddress("localhost", 9823);
	static ServiceInfo serviceInfo = new ServiceInfo("spread", ServiceType.THRIFT, "1.0");
	static DiscoServer disco = new DiscoServer();
	static ThriftServer[] servers = new ThriftServer[2];
	static AtomicInteger[] calls = { new AtomicInteger(), new AtomicInteger() };

	@BeforeClass
	public static void beforeClass() {
		disco.start(discoAddress.getPort());
		for (int i = 0; i < 2; i++) {
			// Copied into a final local so the anonymous Iface can capture it.
			final int index = i;
			servers[i] = new ThriftServer(discoAddress, serviceInfo, new TestService.Processor(new TestService.Iface() {
				@Override
				public String test(String test) {
					calls[index].incrementAndGet();
					return "server" + index;
				}
			}));
			// Server i listens on 9321 + i: 9321 answers "server0" and 9322 answers "server1".
			servers[i].start("localhost", 9321 + i);
		}
	}

	/**
	 * init has to run before getClient.
	 */
	private <T> T init(ThriftPoolClientFactory<T> factory) {
		factory.init();
		return factory.getClient();
	}

	@Test
	public void testRoundRobin() throws TException {
		TestService.Iface client = init(new ThriftPoolClientFactory<TestService.Iface>(TestService.Iface.class,
				serviceInfo, discoAddress, false));
		// With two servers, round robin alternates, so calls 1 and 3 reach one server and calls 2
		// and 4 reach the other.
		String first = client.test("a");
		String second = client.test("a");
		Assert.assertFalse(first.equals(second));
		Assert.assertEquals(first, client.test("a"));
		Assert.assertEquals(second, client.test("a"));
	}

	@Test
	public void testHash() throws TException {
		TestService.Iface client = init(new ThriftPoolClientFactory<TestService.Iface>(TestService.Iface.class,
				serviceInfo, discoAddress, new HashStrategy.SimpleHashStrategy(0)));
		// The same key "key" reaches the same server on all six calls.
		String server = client.test("key");
		for (int i = 0; i < 5; i++) {
			Assert.assertEquals(server, client.test("key"));
		}
	}

	@Test
	public void testMultiWriter() throws TException {
		TestService.Iface client = init(new ThriftPoolClientFactory<TestService.Iface>(TestService.Iface.class,
				serviceInfo, discoAddress, true));
		int before0 = calls[0].get(), before1 = calls[1].get();
		// With multiWriter true, one call reaches both servers, and each counter grows by exactly
		// one.
		client.test("a");
		Assert.assertEquals(before0 + 1, calls[0].get());
		Assert.assertEquals(before1 + 1, calls[1].get());
	}

	@Test
	public void testFailingServerSetAside() throws TException {
		// a service of two servers: the first of the servers above, and an address where nothing
		// listens
		ServiceInfo failing = new ServiceInfo("failing", ServiceType.THRIFT, "1.0");
		// 9321 is server0; 9329 has no listener. Each address is registered through its own
		// ServiceBase.
		for (int port : new int[] { 9321, 9329 }) {
			AppInfo appInfo = new AppInfo(failing, AppInfo.Type.SERVER);
			appInfo.setAddress(new ServiceAddress("localhost", port));
			ServiceBase service = new ServiceBase(discoAddress, appInfo);
			service.start();
			service.register(appInfo);
		}
		ThriftPoolClientFactory<TestService.Iface> factory = new ThriftPoolClientFactory<TestService.Iface>(
				TestService.Iface.class, failing, discoAddress, false);
		TestService.Iface client = init(factory);
		int failures = 0;
		for (int i = 0; i < 20; i++) {
			try {
				Assert.assertEquals("server0", client.test("a"));
			} catch (ClientUnavailableException e) {
				failures++;
			}
		}
		// The dead address fails DEFAULT_MAX_ALLOWABLE_FAILURES + 1 times and is then set aside,
		// so every other call of the 20 answers "server0".
		Assert.assertEquals(AbstractClient.DEFAULT_MAX_ALLOWABLE_FAILURES + 1, failures);

		// an update that the set-aside server works leaves it aside until its own check passes
		AppInfo working = new AppInfo(failing, AppInfo.Type.SERVER);
		working.setAddress(new ServiceAddress("localhost", 9329));
		working.setStatus(AppInfo.Status.WORKING);
		// Calls updateServiceAddress directly instead of waiting for a push from disco.
		factory.updateServiceAddress(working);
		// All four calls succeed, so the set-aside 9329 receives none of them.
		for (int i = 0; i < 4; i++) {
			Assert.assertEquals("server0", client.test("a"));
		}
	}

	@AfterClass
	public static void afterClass() {
		// Servers are stopped before disco.
		for (ThriftServer server : servers) {
			server.stop();
		}
		disco.stop();
	}
}
