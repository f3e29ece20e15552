/*
 * Exception whose message CommandDispatcher sends back to the peer as the text of an ERROR result.
 */
package com.weibo.oxeye.protocol;

/**
 * 如果在CommandHandler中遇到需要提示用户的异常可以抛出该异常,提示内容为message
 */
public class CommandHandlerException extends OxeyeProtocolException {
	private static final long serialVersionUID = -2287430049834612894L;

	public CommandHandlerException(String message) {
		super(message);
	}
}
