package com.weibo.oxeye;

import com.weibo.oxeye.client.thrift.TestProcessor;
import com.weibo.oxeye.client.thrift.TestService;
import com.weibo.oxeye.disco.stub.DiscoServer;
import com.weibo.oxeye.server.ThriftServer;

import org.apache.thrift.TException;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class ClientBaseTest {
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
		for (int i = 0; i < 10 && !"second".equals(answer); i++) {
			try {
				answer = client.test("aaa");
			} catch (TException e) {
			}
		}
		Assert.assertEquals("second", answer);
	}

	@After
	public void after() {
		disco.stop();
	}
}
