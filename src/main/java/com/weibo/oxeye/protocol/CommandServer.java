/*
 * Server lifecycle: listen on a port, register command handlers, stop.
 */
package com.weibo.oxeye.protocol;

public interface CommandServer {
	public void start(int port);

	public void registerCommandHandler(CommandHandler commandHandler);

	public void stop();
}
