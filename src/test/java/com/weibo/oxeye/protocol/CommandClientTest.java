package com.weibo.oxeye.protocol;

import junit.framework.Assert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CommandClientTest {
	int port = 1675;

	CommandServer server;

	@Before
	public void before() {
		server = new DefaultCommandServer();
		server.start(port);
	}

	@Test
	public void testCommandClient() {
		CommandClient client = new DefaultCommandClient(false);
		Assert.assertFalse(client.isOk());
		client.connect("localhost", port);
		Assert.assertTrue(client.isOk());
		client.sendCommand(new CommandMessage("echo", "aaa"));
		
		server.stop();
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
		}

		Assert.assertFalse(client.isOk());

		server.start(port);

		Assert.assertFalse(client.isOk());
		try {
			client.sendCommand(new CommandMessage("echo", "aaa"));

			Assert.fail();
		} catch (SendCommandFailException e) {
			System.out.println(e.getMessage());
		}
	}

	@Test
	public void testCommandClientReconnect() {
		CommandClient client = new DefaultCommandClient(true);
		Assert.assertFalse(client.isOk());
		client.connect("localhost", port);
		Assert.assertTrue(client.isOk());
        client.sendCommand(new CommandMessage("echo", "aaa"));
        
		server.stop();
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
		}

		Assert.assertFalse(client.isOk());

		try {
			Thread.sleep(2000L);
		} catch (InterruptedException e) {
		}
		server.start(port);

		try {
			Thread.sleep(2000L);
		} catch (InterruptedException e) {
		}
		Assert.assertTrue(client.isOk());
		client.sendCommand(new CommandMessage("echo", "aaa"));
	}

	@After
	public void after() {
		server.stop();
	}

}
