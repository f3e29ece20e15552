/*
 * Raised for a command with no matching handler; cmd must be non-null.
 */
package com.weibo.oxeye.protocol;

public class UnsupportCommandException extends CommandHandlerException {

	private static final long serialVersionUID = 253781318773396352L;

	public UnsupportCommandException(CommandMessage cmd) {
		super("Unsupport Command:" + cmd.getName() + "\n");

	}

}
