/*
 * Integration tests that start DefaultCommandServer on port 1675 before each test and stop it
 * after. They check that the client's isOk follows the connection through server stops and
 * restarts, with and without auto-reconnect.
 */
package com.weibo.oxeye.protocol;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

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

		// When the server closes the connection, the client's close listener fires and clears
		// isOk.
		Assert.assertFalse(client.isOk());

		server.start(port);

		// With auto-reconnect off, nothing reconnects after the restart, so the send must fail
		// with SendCommandFailException.
		Assert.assertFalse(client.isOk());
		try {
			client.sendCommand(new CommandMessage("echo", "aaa"));

			Assert.fail();
		} catch (SendCommandFailException e) {
			System.out.println(e.getMessage());
		}
		client.close();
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
		// By now the retry task has started, and its attempts fail while the port is closed; once
		// the server is back, a one-second retry is expected to reconnect within the next two
		// seconds.
		server.start(port);

		try {
			Thread.sleep(2000L);
		} catch (InterruptedException e) {
		}
		Assert.assertTrue(client.isOk());
		client.sendCommand(new CommandMessage("echo", "aaa"));
		client.close();
	}

	@Test
	public void testReconnectAfterTimeout() throws Exception {
		CommandClient client = new DefaultCommandClient(true);
		client.connect("localhost", port);
		server.stop();
		// a listener whose queue is full answers no connect, so the first reconnect, three seconds
		// after connect, times out
		ServerSocket silent = new ServerSocket();
		silent.setReuseAddress(true);
		silent.bind(new InetSocketAddress("localhost", port), 1);
		List<Socket> queued = new ArrayList<Socket>();
		for (int i = 0; i < 3; i++) {
			Socket socket = new Socket();
			queued.add(socket);
			try {
				socket.connect(new InetSocketAddress("localhost", port), 200);
			} catch (IOException e) {
			}
		}
		// For six seconds the reconnect attempts get no answer and time out; the retry task must
		// survive those timeouts for the later assertion to pass.
		Thread.sleep(6000L);
		for (Socket socket : queued) {
			socket.close();
		}
		silent.close();
		server.start(port);
		Thread.sleep(4000L);
		Assert.assertTrue(client.isOk());
		client.close();
	}

	@After
	public void after() {
		server.stop();
	}

}
