/*
 * Checked-path failure for sending a command, keeping the command so callers can recover it from
 * the exception.
 */
package com.weibo.oxeye.protocol;

public class SendCommandFailException extends CommandClientException {

	private static final long serialVersionUID = 3056591721233464028L;
	private CommandMessage cmd;

	public SendCommandFailException(CommandMessage cmd, Throwable cause) {
		// The command must be non-null, since its toString builds the message.
		super("send cmd:" + cmd.toString() + " fail.", cause);
		this.cmd = cmd;
	}

	public SendCommandFailException(CommandMessage cmd) {
		super("send cmd:" + cmd.toString() + " fail.");
		this.cmd = cmd;
	}

	public CommandMessage getCommandMessage() {
		return cmd;
	}
}
