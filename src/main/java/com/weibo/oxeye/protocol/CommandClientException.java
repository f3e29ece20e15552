/*
 * Exception for client-side command failures, extended by CommandResponseException; each
 * constructor passes its message and cause straight through to OxeyeProtocolException.
 */
package com.weibo.oxeye.protocol;

public class CommandClientException extends OxeyeProtocolException {

	private static final long serialVersionUID = 8651671507679360725L;

	public CommandClientException() {
		super();
	}

	public CommandClientException(String message, Throwable cause) {
		super(message, cause);
	}

	public CommandClientException(String message) {
		super(message);
	}

	public CommandClientException(Throwable cause) {
		super(cause);
	}

}
