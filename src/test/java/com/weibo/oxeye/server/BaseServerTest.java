/*
 * Starts a ThriftServer against a mocked registry client, opens a socket to it, and makes one
 * binary-protocol call, printing the reply. After each test the server is stopped.
 */
package com.weibo.oxeye.server;

import com.weibo.oxeye.ServiceAddress;
import com.weibo.oxeye.ServiceInfo;
import com.weibo.oxeye.ServiceType;
import com.weibo.oxeye.client.thrift.TestProcessor;
import com.weibo.oxeye.client.thrift.TestService;
import com.weibo.oxeye.disco.AppInfo;
import com.weibo.oxeye.disco.DiscoClient;
import com.weibo.oxeye.protocol.ConnectionListener;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.jmock.Expectations;
import org.jmock.Mockery;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BaseServerTest {
	Mockery context = new Mockery();
	DiscoClient discoClient;
	ServiceAddress address;
	ThriftServer server;

	@Before
	public void before() {
		address = new ServiceAddress("localhost", 1234);
		discoClient = context.mock(DiscoClient.class);
		// Permits connect with exactly this address, plus listener and register calls with any
		// argument; any other call on the mock fails the test.
		context.checking(new Expectations() {
			{
				// The mocked connect does nothing, so the server's onConnected, and with it
				// register, is never triggered.
				allowing(discoClient).connect(address);
				allowing(discoClient).addConnectionListener(with(any(ConnectionListener.class)));
				allowing(discoClient).register(with(any(AppInfo.class)));
			}
		});

	}

	@Test
	public void testBaseServer() throws TException {
		ServiceInfo serviceInfo = new ServiceInfo("test", ServiceType.THRIFT,
				"1.1");
		server = new ThriftServer(address, discoClient, serviceInfo,
				new TestService.Processor(new TestProcessor()));
		// Blocks about two seconds while start waits for the serving thread, then fails if it is
		// not serving.
		server.start("127.0.0.1", 3456);

		// Port 3456 is the Thrift socket; 1234 is only the registry address handed to the mock.
		TSocket tsocket = new TSocket("127.0.0.1", 3456);
		tsocket.open();
		TProtocol protocol = new TBinaryProtocol(tsocket);
		TestService.Client client = new TestService.Client.Factory().getClient(protocol);
		System.out.println(client.test("aaa"));
		tsocket.close();

	}

	@After
	public void after() {
		// Stops the thread pool started by start.
		server.stop();
	}
}
