package com.weibo.oxeye.protocol;

/**
 * 连接超时: the connect did not complete within its wait
 */
public class ConnectTimeoutException extends CommandClientException {

	private static final long serialVersionUID = -1843570185621893478L;

	public ConnectTimeoutException() {
		super();
	}

}
