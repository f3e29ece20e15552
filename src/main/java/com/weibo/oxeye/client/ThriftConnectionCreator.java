/*
 * Adapts ThriftConnection to ConnectionCreator, so a pool can open a new Thrift connection for the
 * fixed interface class at any address and timeout.
 */
package com.weibo.oxeye.client;

import com.weibo.oxeye.ServiceAddress;

public class ThriftConnectionCreator<T> implements ConnectionCreator<T> {
	private Class<T> ifaceClass;
	public ThriftConnectionCreator(Class<T> ifaceClass){
		this.ifaceClass=ifaceClass;
	}
	@Override
	public Connection<T> newConnectoin(ServiceAddress serviceAddr,int timeout) {
		return new ThriftConnection<T>(ifaceClass,serviceAddr,timeout);
	}

}
