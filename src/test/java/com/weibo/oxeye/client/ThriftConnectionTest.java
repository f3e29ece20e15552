/*
 * Tests ThriftConnection against a Thrift test server started on port 9637 before each test. A
 * connection to an unknown host must fail its call and report unhealthy. One to the local server
 * must succeed and stay healthy.
 */
package com.weibo.oxeye.client;

import com.weibo.oxeye.ServiceAddress;
import com.weibo.oxeye.client.thrift.TestServer;
import com.weibo.oxeye.client.thrift.TestService;

import junit.framework.Assert;

import org.apache.thrift.TException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ThriftConnectionTest {
	int port = 9637;

	TestServer testServer;

	@Before
	public void before() {
		testServer = new TestServer();
		testServer.start(port);
	}

	@Test
	public void testFail() {
		ThriftConnection<TestService.Iface> conn = new ThriftConnection<TestService.Iface>(TestService.Iface.class,
				new ServiceAddress("unknow", 1111), 2000);
		TestService.Iface client = conn.getClient();
		// ensureOpen swallows the open error and only sets the failed flag, so the failure shows
		// up in the call below and in isHealthy.
		conn.ensureOpen();
		try {
			client.test("aaa");
			Assert.fail();
		} catch (Exception e){
			System.out.println(new StringBuilder(e.getClass().getName())
								.append(":").append(e.getMessage()).toString());
		}
		Assert.assertFalse(conn.isHealthy());
	}

	@Test
	public void testSuccess() throws TException {
		ThriftConnection<TestService.Iface> conn = new ThriftConnection<TestService.Iface>(TestService.Iface.class,
				new ServiceAddress("localhost", port), 2000);
		TestService.Iface client = conn.getClient();
		conn.ensureOpen();
		client.test("aaa");
		Assert.assertTrue(conn.isHealthy());
	}

	@After
	public void after() {
		testServer.stop();
	}

}
