/*
 * Starts a command server with one extra handler, "fail", and connects a client to it before each
 * test, then closes both after. The tests check three things: the error text for an unknown
 * command, both as a returned result and as a CommandResponseException; that a handler's exception
 * message becomes the result; and that a ResultExtractor turns the reply text into a value.
 */
package com.weibo.oxeye.protocol;

import java.io.PrintWriter;

import org.jboss.netty.channel.Channel;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class CommandProtocolTest {
	/**
	 * A fixed port is used by both the server and the client, so each test needs it to be free.
	 */
	int port = 1676;

	CommandServer server;
	CommandClient client;

	@Before
	public void before() {
		server = new DefaultCommandServer();
		server.registerCommandHandler(new CommandHandler() {
			@Override
			public String getCommandName() {
				return "fail";
			}

			@Override
			public void handle(Channel ch, CommandMessage cmd, PrintWriter writer) {
				writer.write("partial");
				// The throw comes after "partial" was written, and testHandlerException expects
				// the result to be only the message ("bad input x" for the argument x).
				throw new CommandHandlerException("bad input " + cmd.getArgs()[0]);
			}
		});
		server.start(port);
		client = new DefaultCommandClient(false);
		client.connect("localhost", port);
	}

	@Test
	public void testUnknownCommand() {
		ResultMessage result = client.sendCommand(new CommandMessage("nosuch", "a"));
		Assert.assertEquals(ResultMessage.ResultStatus.ERROR, result.getStatus());
		Assert.assertEquals("Unsupport Command:nosuch", result.getResult());
		try {
			client.sendCommandAndCheckResult(new CommandMessage("nosuch"));
			Assert.fail();
		} catch (CommandResponseException e) {
			Assert.assertEquals("Unsupport Command:nosuch", e.getMessage());
		}
	}

	@Test
	public void testHandlerException() {
		CommandMessage cmd = new CommandMessage("fail", "x");
		ResultMessage result = client.sendCommand(cmd);
		// The result holds the very CommandMessage instance that was sent, not a copy.
		Assert.assertSame(cmd, result.getCmd());
		Assert.assertFalse(result.isOK());
		Assert.assertEquals("bad input x", result.getResult());
	}

	@Test
	public void testResultExtractor() {
		// "echo" is not registered in before(), so this test relies on the server answering it by
		// itself; the assertion expects that reply to split into three lines.
		int lines = client.sendCommand(new CommandMessage("echo", "a", "b"), new ResultExtractor<Integer>() {
			@Override
			public Integer extract(String str) {
				return str.split("\n").length;
			}
		});
		Assert.assertEquals(3, lines);
	}

	@After
	public void after() {
		client.close();
		server.stop();
	}
}
