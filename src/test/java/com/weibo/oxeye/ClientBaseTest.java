/*
 * Tests ClientBase against a DiscoServer that each test starts on its own port and after() stops.
 * One test checks failover from a stopped thrift server to a second server registered later. The
 * other checks that a connection whose call failed gets closed.
 */
package com.weibo.oxeye;

import com.weibo.oxeye.client.thrift.TestProcessor;
import com.weibo.oxeye.client.thrift.TestService;
import com.weibo.oxeye.disco.stub.DiscoServer;
import com.weibo.oxeye.server.ThriftServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransportException;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class ClientBaseTest {
	/**
	 * JUnit builds a new instance for each test method, so each test gets a fresh DiscoServer.
	 */
	DiscoServer disco = new DiscoServer();

	@Test
	public void testFailOver() throws TException {
		disco.start(9821);
		ServiceAddress discoAddress = new ServiceAddress("localhost", 9821);
		ServiceInfo serviceInfo = new ServiceInfo("failover", ServiceType.THRIFT, "1.0");
		ThriftServer first = new ThriftServer(discoAddress, serviceInfo, new TestService.Processor(new TestProcessor()));
		first.start("localhost", 9301);

		TestService.Iface client = new ClientBase(discoAddress, serviceInfo).newClient(TestService.Client.class);
		Assert.assertEquals("aaa", client.test("aaa"));

		// The second server answers "second" instead of echoing, so the loop below can tell which
		// server replied.
		new ServerBase(discoAddress, serviceInfo).tryRegister("localhost", 9302,
				new TestService.Processor(new TestService.Iface() {
					@Override
					public String test(String test) {
						return "second";
					}
				}));
		first.stop();
		// the call that meets the stopped server fails; a later one reaches the second server
		String answer = null;
		// Ten tries bound the wait, and the loop ends at the first "second".
		for (int i = 0; i < 10 && !"second".equals(answer); i++) {
			try {
				answer = client.test("aaa");
			} catch (TException e) {
			}
		}
		Assert.assertEquals("second", answer);
	}

	@Test
	public void testBadClientClosed() throws Exception {
		disco.start(9824);
		ServiceAddress discoAddress = new ServiceAddress("localhost", 9824);
		ServiceInfo serviceInfo = new ServiceInfo("closing", ServiceType.THRIFT, "1.0");
		// answers no result for "bad", and counts the connections that its callers closed
		final AtomicInteger closed = new AtomicInteger();
		final TProcessor processor = new TestService.Processor(new TestService.Iface() {
			@Override
			public String test(String test) {
				// Returning null makes Processor write a result struct without field 0, so
				// Client.test throws a MISSING_RESULT TApplicationException.
				return "bad".equals(test) ? null : test;
			}
		});
		// Wraps the real processor so that a TTransportException from it is counted as one closed
		// connection, then rethrown unchanged.
		ThriftServer server = new ThriftServer(discoAddress, serviceInfo, new TProcessor() {
			@Override
			public void process(TProtocol in, TProtocol out) throws TException {
				try {
					processor.process(in, out);
				} catch (TTransportException e) {
					closed.incrementAndGet();
					throw e;
				}
			}
		});
		server.start("localhost", 9303);

		TestService.Iface client = new ClientBase(discoAddress, serviceInfo).newClient(TestService.Client.class);
		try {
			client.test("bad");
			Assert.fail();
		} catch (TApplicationException e) {
		}
		// the next call connects again and closes the connection of the failed one
		Assert.assertEquals("aaa", client.test("aaa"));
		// Polls at most 20 times with 50 ms sleeps, about one second, because the close reaches
		// the server's thread asynchronously.
		for (int i = 0; i < 20 && closed.get() == 0; i++) {
			Thread.sleep(50);
		}
		// Exactly one close, from the failed call; the connection used by the successful call
		// stays open.
		Assert.assertEquals(1, closed.get());
		server.stop();
	}

	@After
	public void after() {
		disco.stop();
	}
}
