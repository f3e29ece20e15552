/*
 * Unchecked exception for protocol errors; each of the four constructors only passes its arguments
 * on to RuntimeException.
 */
package com.weibo.oxeye.protocol;

/**
 * <p>
 * 协议相关异常
 * </P>
 * 
 */
public class OxeyeProtocolException extends RuntimeException {

	private static final long serialVersionUID = 3768560428183925005L;

	public OxeyeProtocolException() {
		super();
	}

	public OxeyeProtocolException(String message, Throwable cause) {
		super(message, cause);
	}

	public OxeyeProtocolException(String message) {
		super(message);
	}

	public OxeyeProtocolException(Throwable cause) {
		super(cause);
	}

}
