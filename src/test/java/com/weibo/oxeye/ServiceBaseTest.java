/*
 * Drives ServiceBase against a DiscoServer in three cases: no disco reachable,
 * register/lookup/update of apps, and status pushes into a ThriftPoolClientFactory. The helpers
 * start disco on a given port, register an app after a ping succeeds, and build a SERVER AppInfo
 * with a localhost address. after() stops disco only when the test started one.
 */
package com.weibo.oxeye;

import com.weibo.oxeye.client.ClientUnavailableException;
import com.weibo.oxeye.client.ThriftPoolClientFactory;
import com.weibo.oxeye.client.thrift.TestService;
import com.weibo.oxeye.disco.AppInfo;
import com.weibo.oxeye.disco.stub.DiscoServer;
import com.weibo.oxeye.protocol.ConnectionListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * The registry jobs through DiscoConnection and the disco stand-in. Each test has a port of its
 * own, since the connections of a test keep reconnecting after it ends.
 */
public class ServiceBaseTest {

	DiscoServer disco;
	ServiceInfo serviceInfo = new ServiceInfo("base", ServiceType.THRIFT, "1.0");

	private ServiceAddress startDisco(int port) {
		disco = new DiscoServer();
		disco.start(port);
		return new ServiceAddress("localhost", port);
	}

	/**
	 * The ping assertion makes a failed connection show up here rather than as a missing lookup
	 * result later.
	 */
	private ServiceBase register(ServiceAddress discoAddress, AppInfo appInfo) {
		ServiceBase service = new ServiceBase(discoAddress, appInfo);
		service.start();
		Assert.assertTrue(service.ping(true));
		service.register(appInfo);
		return service;
	}

	/**
	 * Status is left null here; testRegisterLookupUpdate still expects WORKING back from lookup.
	 */
	private AppInfo server(ServiceInfo info, int port) {
		AppInfo appInfo = new AppInfo(info, AppInfo.Type.SERVER);
		appInfo.setAddress(new ServiceAddress("localhost", port));
		return appInfo;
	}

	@Test
	public void testNoDisco() {
		final AtomicBoolean connected = new AtomicBoolean(false);
		// Nothing is started on 9810, so ping(false) fails and the listener's onConnected never
		// runs.
		ServiceBase service = new ServiceBase(new ServiceAddress("localhost", 9810), server(serviceInfo, 9100));
		service.addConnectionListener(new ConnectionListener() {
			@Override
			public void onConnected() {
				connected.set(true);
			}

			@Override
			public void onClose() {
			}
		});
		service.start();
		Assert.assertFalse(service.ping(false));
		Assert.assertFalse(connected.get());
	}

	@Test
	public void testRegisterLookupUpdate() {
		ServiceAddress discoAddress = startDisco(9811);
		AppInfo serverApp = server(serviceInfo, 9100);
		ServiceBase serverService = register(discoAddress, serverApp);
		ServiceInfo otherInfo = new ServiceInfo("other", ServiceType.THRIFT, "1.0");
		register(discoAddress, server(otherInfo, 9200));
		// A CLIENT of serviceInfo: its plain lookup() returns only the 9100 server, not the 9200
		// server of "other".
		ServiceBase client = register(discoAddress, new AppInfo(serviceInfo, AppInfo.Type.CLIENT));

		List<AppInfo> found = client.lookup();
		Assert.assertEquals(1, found.size());
		Assert.assertEquals(new ServiceAddress("localhost", 9100), found.get(0).getAddress());
		Assert.assertEquals(AppInfo.Status.WORKING, found.get(0).getStatus());
		// Passing an AppInfo looks up a different service, here returning only its 9200 server.
		found = client.lookup(new AppInfo(otherInfo, AppInfo.Type.CLIENT));
		Assert.assertEquals(1, found.size());
		Assert.assertEquals(new ServiceAddress("localhost", 9200), found.get(0).getAddress());

		// The lookup right after update is expected to show STOPPED already.
		serverApp.setStatus(AppInfo.Status.STOPPED);
		serverService.update(serverApp);
		Assert.assertEquals(AppInfo.Status.STOPPED, client.lookup().get(0).getStatus());
	}

	@Test
	public void testPushToFactory() throws InterruptedException {
		ServiceAddress discoAddress = startDisco(9812);
		AppInfo first = server(serviceInfo, 9101);
		ServiceBase firstService = register(discoAddress, first);
		ThriftPoolClientFactory<TestService.Iface> factory = new ThriftPoolClientFactory<TestService.Iface>(
				TestService.Iface.class, serviceInfo, discoAddress, false);
		factory.init();
		Assert.assertTrue(available(factory, true));

		// Once STOPPED reaches the factory it no longer holds a working server, so getClient
		// throws ClientUnavailableException.
		first.setStatus(AppInfo.Status.STOPPED);
		firstService.update(first);
		Assert.assertFalse(available(factory, false));

		// Registering a new WORKING server on 9102 makes getClient succeed again.
		register(discoAddress, server(serviceInfo, 9102));
		Assert.assertTrue(available(factory, true));
	}

	/**
	 * Waits up to five seconds for getClient to give the expected answer; pushes are asynchronous.
	 */
	private boolean available(ThriftPoolClientFactory<?> factory, boolean expected) throws InterruptedException {
		// Returns as soon as getClient matches expected. If time runs out it returns !expected, so
		// the caller's assertion fails.
		for (int i = 0; i < 50; i++) {
			boolean available = true;
			try {
				factory.getClient();
			} catch (ClientUnavailableException e) {
				available = false;
			}
			if (available == expected) {
				return available;
			}
			Thread.sleep(100);
		}
		return !expected;
	}

	@After
	public void after() {
		if (disco != null) {
			disco.stop();
		}
	}
}
