/*
 * Thrown by DefaultCommandClient when a reply's status is not OK; its message is the peer's result
 * text.
 */
package com.weibo.oxeye.protocol;

/**
 * 当命令执行的结果不是OK的时候发生
 */
public class CommandResponseException extends CommandClientException {

	private static final long serialVersionUID = 6607075558151540549L;

	public CommandResponseException(String message) {
		super(message);
	}
}
