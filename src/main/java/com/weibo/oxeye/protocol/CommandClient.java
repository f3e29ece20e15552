/*
 * Client side of the line-based command protocol: connect to a server, send CommandMessage
 * requests, get ResultMessage replies (optionally checked or converted by a ResultExtractor), and
 * handle commands the peer sends.
 */
package com.weibo.oxeye.protocol;

public interface CommandClient {
	public boolean isOk();

	/**
	 * 连接到指定的server
	 */
	public void connect(String host, int port);

	public void registerCommandHandler(CommandHandler commandHandler);

	public void addConnectionListener(ConnectionListener listener);

	public ResultMessage sendCommand(CommandMessage cmd);

	public void sendCommandAndCheckResult(CommandMessage cmd)
			throws CommandResponseException;

	public <T> T sendCommand(CommandMessage cmd, ResultExtractor<T> extractor);

	public void close();

}
