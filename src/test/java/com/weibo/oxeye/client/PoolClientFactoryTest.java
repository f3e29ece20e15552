/*
 * Tests the pooled Thrift client factory end to end against a local test server, started on a
 * fixed port before each test and stopped after it. The discovery client is a stub: lookup returns
 * a mutable list of app entries, and connect fires onConnected on every registered listener. This
 * lets the test edit the list and trigger a reconnect at will. The test makes many calls through
 * the factory's client, then replays reconnects with changed lookup results and checks that the
 * same client still answers.
 */
package com.weibo.oxeye.client;

import com.weibo.oxeye.ServiceAddress;
import com.weibo.oxeye.ServiceInfo;
import com.weibo.oxeye.ServiceType;
import com.weibo.oxeye.client.thrift.TestServer;
import com.weibo.oxeye.client.thrift.TestService;
import com.weibo.oxeye.disco.AppInfo;
import com.weibo.oxeye.disco.DiscoClient;
import com.weibo.oxeye.protocol.CommandHandler;
import com.weibo.oxeye.protocol.CommandMessage;
import com.weibo.oxeye.protocol.ConnectionListener;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.apache.thrift.TException;
import org.jmock.Mockery;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PoolClientFactoryTest {

	int port = 9636;

	TestServer testServer;

	@Before
	public void before() {
		testServer = new TestServer();
		testServer.start(port);
	}

	Mockery context = new Mockery();

	@Test
	public void testPoolClient() throws TException {
		ServiceInfo serviceInfo = new ServiceInfo("test", ServiceType.THRIFT, "1.0");
		ServiceAddress discoAddress = new ServiceAddress("localhost", 9999);
		List<AppInfo> apps = new ArrayList<AppInfo>();
		final AppInfo appInfo = new AppInfo();
		appInfo.setServiceInfo(serviceInfo);
		ServiceAddress addr = new ServiceAddress("localhost", port);
		appInfo.setAddress(addr);
		appInfo.setType(AppInfo.Type.CLIENT);

		apps.add(appInfo);
		// The stub keeps only what the factory needs: lookup returns the test's list, connect
		// notifies listeners, and the other calls return fixed values.
		DiscoClient discoClient = new DiscoClient() {
			List<ConnectionListener> listeners = new ArrayList<ConnectionListener>();

			@Override
			public boolean remove(String connId) {
				return false;
			}

			@Override
			public boolean register(AppInfo appInfo) {
				return true;
			}

			@Override
			public boolean purge(String connId) {
				return false;
			}

			@Override
			public List<AppInfo> lookup(ServiceInfo serviceInfo, boolean isServer) {
				// Returns the same list object every time, so later edits to apps are seen by the
				// next lookup.
				return apps;
			}

			@Override
			public boolean getBack(String connId) {
				return false;
			}

			@Override
			public void forwardToSibling(CommandMessage cmd) {
			}

			@Override
			public void registerCommandHandler(CommandHandler handler) {
			}

			@Override
			public void connect(ServiceAddress addr) {
				// Fires onConnected synchronously on the test thread, so the test can check the
				// effect of a reconnect right after calling connect.
				for(ConnectionListener listener : listeners){
					listener.onConnected();
				}
			}

			@Override
			public void addConnectionListener(ConnectionListener listener) {
				listeners.add(listener);
			}
		};
		ThriftPoolClientFactory<TestService.Iface> factory = new ThriftPoolClientFactory<TestService.Iface>(
				TestService.Iface.class, serviceInfo, discoClient, discoAddress, false);
		factory.init();
		TestService.Iface client = factory.getClient();
		try {
			// A thousand calls on one client exercise reuse of pooled connections rather than a
			// single call.
			for (int i = 0; i < 1000; i++) {
				String result = client.test("test");
				Assert.assertNotNull(result);
			}
		} catch (TException e) {
			throw e;
		}

		// a reconnect that also finds a second server, then one whose lookup lists the first server
		// twice: its client stays in use
		AppInfo second = new AppInfo(serviceInfo, AppInfo.Type.SERVER);
		second.setAddress(new ServiceAddress("localhost", port + 1));
		apps.add(second);
		// This connect sees two entries: the original server and a second one on port + 1, where
		// no test server was started.
		discoClient.connect(discoAddress);
		// Index 1 now holds the same AppInfo object as index 0.
		apps.set(1, appInfo);
		discoClient.connect(discoAddress);
		// The client obtained before both reconnects must still return the echoed "test".
		for (int i = 0; i < 4; i++) {
			Assert.assertEquals("test", client.test("test"));
		}
	}

	@After
	public void after() {
		testServer.stop();
	}

}
